package p.haeg.search

import java.util.concurrent.Executors

/**
 * Runs search tasks one at a time on a background thread and hands each result to its callback
 * there.
 */
class TaskExecutor private constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "object-search").apply { isDaemon = true } }

    fun <T> execute(task: SearchTask<T>, callback: ResultCallback<T>) {
        executor.execute { callback.onResult(task.run()) }
    }

    companion object {
        private val INSTANCE = TaskExecutor()

        @JvmStatic
        fun getInstance(): TaskExecutor = INSTANCE
    }
}
