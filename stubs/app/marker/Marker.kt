// Stand-in for a renamed library marker type (app/render/LookLoadTask's last mode passes two).
package app.marker

class Marker(val name: String)
