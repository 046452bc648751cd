/*
 * Maps a constraint controller to its simple class name for joining controllers in log text.
 */
package app.constraints

object ControllerNameMapper : (Any?) -> CharSequence {
    override fun invoke(it: Any?): CharSequence {
        val controller = it as androidx.work.impl.constraints.controllers.ConstraintController<*>
        val className: String = controller.javaClass.simpleName
        return className
    }

}
