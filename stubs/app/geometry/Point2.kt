// Stand-in for a renamed library point type (app/render/LookLoadTask's last mode passes two).
package app.geometry

class Point2(val x: Float, val y: Float)
