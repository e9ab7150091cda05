package D6

// Tracks the recorder's sessions; MediaPlugin only creates it.
class SessionTracker
