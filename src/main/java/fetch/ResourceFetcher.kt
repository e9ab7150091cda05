package fetch

import app.vap.FetchEntry

/** The image or text resource that Dart gave for each tag of the animation. */
class ResourceFetcher(val entries: List<FetchEntry>)
