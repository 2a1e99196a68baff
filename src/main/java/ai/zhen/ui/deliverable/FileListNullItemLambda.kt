/*
 * A function object that ignores its argument and always returns null.
 */
package ai.zhen.ui.deliverable

object FileListNullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
