// Stand-in for a renamed credentials response.
package credentials

class CredentialResponse(val credential: Any?)
