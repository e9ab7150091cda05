// Stand-in for a renamed player event type that app/detection/MultiAdapter's no-op listener takes.
package app.events

class Event
