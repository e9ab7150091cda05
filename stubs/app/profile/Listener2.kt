// Stand-in for profileinstaller's result callback (renamed; app/detection/MultiAdapter hands each result
// code to its ProfileInstallReceiver).
package app.profile

interface Listener2 {
    fun setResult(code: Int, data: Any?)
}
