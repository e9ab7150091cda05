package D6

// The recorder's encoder; MediaPlugin only holds it.
class AudioEncoder
