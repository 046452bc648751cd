/*
 * Keeps one untyped list used two ways. The trackers constructor fills it with seven constraint
 * controllers, four of them sharing the network state tracker, and areConstraintsMet casts each
 * entry to a controller and asks whether it holds the work spec back. After the empty constructor,
 * insert and takeMax treat the entries as Numbers in a binary max-heap, with the largest value at
 * index 0.
 */
package app.constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.Logger
import androidx.work.impl.constraints.controllers.*
import androidx.work.impl.constraints.trackers.Trackers

class ConstraintControllerSet {

    val controllers: MutableList<Any?>

    // Adds a value to the max-heap unless it equals the first or the last entry
    fun insert(value: Int) {
        // Only the two ends are compared, so a value equal to an interior entry is still added as
        // a duplicate.
        if (controllers.isNotEmpty() && ((controllers[0] as Number).toInt() == value || (controllers[controllers.size - 1] as Number).toInt() == value)) return
        var i = controllers.size
        controllers.add(value)
        while (i > 0) {
            // Parent index: for i = 3 it is (4 ushr 1) - 1 = 1, and for i = 1 or 2 it is 0.
            val bound = ((i + 1 ushr 1) - 1)
            val parentValue: Int = (controllers[bound] as Number).toInt()
            // Ties stop the climb. Larger parents shift down into the hole, and value is written
            // once at the end.
            if (value.compareTo(parentValue) <= 0) break
            controllers[i] = parentValue
            i = bound
        }
        controllers[i] = value
    }

    // Removes every copy of the top of the heap (its largest value) and returns it
    fun takeMax(): Int {
        if (controllers.size <= 0) {
            error("Set is empty")
            // error() throws IllegalStateException with the message; the throw below is not reached.
            throw NullPointerException()
        }
        val maxValue: Int = (controllers[0] as Number).toInt()
        // Repeats while the top still equals maxValue, so copies that sift up are removed too. A
        // lone last entry copies onto itself and is then removed.
        while (controllers.isNotEmpty() && (controllers[0] as Number).toInt() == maxValue) {
            controllers[0] = controllers.last()
            controllers.removeAt(controllers.size - 1)
            val size = controllers.size
            // Only indices below size / 2 have a left child. With size 5, nodes 0 and 1 have
            // children 1, 2 and 3, 4.
            val half = (controllers.size ushr 1)
            var i = 0
            while (i < half) {
                val valueAtI: Int = (controllers[i] as Number).toInt()
                val right = 2 * (i + 1)
                val left = right - 1
                val valueAtLeft: Int = (controllers[left] as Number).toInt()
                if (right < size) {
                    val valueAtRight: Int = (controllers[right] as Number).toInt()
                    // The right child is taken only when it is strictly greater than the left. On
                    // a tie the left path below is used.
                    if (valueAtRight > valueAtLeft) {
                        if (valueAtRight > valueAtI) {
                            controllers[i] = valueAtRight
                            controllers[right] = valueAtI
                            i = right
                            continue
                        } else {
                            break
                        }
                    }
                }
                if (valueAtLeft > valueAtI) {
                    controllers[i] = valueAtLeft
                    controllers[left] = valueAtI
                    i = left
                } else {
                    break
                }
            }
        }
        return maxValue
    }

    fun areConstraintsMet(workSpec: WorkSpec): Boolean {
        val constraintControllers: MutableList<Any?> = java.util.ArrayList()
        for (entry in controllers) {
            val controller = entry as ConstraintController<*>
            // A controller counts only when it has the constraint and its tracker's state breaks it.
            if (controller.isConstrained(workSpec)) {
                constraintControllers.add(entry)
            }
        }
        if (!constraintControllers.isEmpty()) {
            val logTag = Logger.tagWithPrefix("WorkConstraintsTracker")
            Logger.get().debug(
                logTag,
                "Work " + workSpec.id + " constrained by " + constraintControllers.joinToString(
                    transform = ControllerNameMapper
                )
            )
        }
        // True only when no controller reports the constraint. The debug line lists the blocking
        // controllers by simple class name.
        return constraintControllers.isEmpty()
    }

    constructor(trackers: Trackers) {
        val sharedTracker = trackers.networkStateTracker
        this.controllers = mutableListOf(
            BatteryChargingController(trackers.batteryChargingTracker),
            BatteryNotLowController(trackers.batteryNotLowTracker),
            StorageNotLowController(trackers.storageNotLowTracker),
            NetworkConnectedController(sharedTracker),
            NetworkUnmeteredController(sharedTracker),
            NetworkNotRoamingController(sharedTracker),
            NetworkMeteredController(sharedTracker),
        )

    }

    constructor() {
        controllers = mutableListOf()
    }
}
