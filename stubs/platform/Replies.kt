// Stand-in for the generated message helpers of a Flutter camera plug-in (renamed), which no
// registry here serves: a reply is a list [value], or [code, message, details] for an error.
package platform

fun interface Reply {
    fun reply(result: Any?)
}

object Replies {
    @JvmStatic
    fun success(value: Any?, reply: Reply) = reply.reply(listOf(value))

    @JvmStatic
    fun error(error: Throwable, reply: Reply) = reply.reply(listOf(error.javaClass.simpleName, error.message, null))
}
