package app.render

/** Outcome of the effects licence check; the server's denials use the same names. */
enum class LicenseStatus {
    OK, MISSING, INVALID_SIGNATURE, MALFORMED, EXPIRED, WRONG_PACKAGE, WRONG_CERT,
    LIMIT, REVOKED, UNKNOWN_APP,
}
