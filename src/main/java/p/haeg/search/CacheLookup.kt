package p.haeg.search

import android.view.ViewGroup
import com.appharbr.sdk.utils.CachedField
import com.appharbr.sdk.utils.CachedFieldType
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference

/**
 * Replays a stored field path on a new root of the same shape. Where a step enters a container,
 * each element is tried in turn, so the path finds the value wherever the container holds it.
 */
object CacheLookup {

    @JvmStatic
    fun <T> lookup(
        type: AdObjectType,
        clazz: Class<T>,
        startFrom: Any,
        store: SearchCacheStore,
        text: String?,
        byText: Boolean
    ): CacheLookupResult<T> {
        val steps = store.getPaths(type)
        if (steps.isNotEmpty()) {
            LazyValueResolver.resolve { replay(steps, 0, startFrom, clazz, text, byText) }?.let { return it }
        }
        return CacheLookupResult(null, null)
    }

    /**
     * A value matches when it is a clazz and, with text, when its text form starts with it (byText)
     * or when it is a map that holds it as a key.
     */
    fun matches(value: Any, clazz: Class<*>, text: String?, byText: Boolean): Boolean =
        clazz.isInstance(value) && when {
            text == null -> true
            byText -> runCatching { value.toString() }.getOrNull()?.startsWith(text) == true
            else -> value is Map<*, *> && value.containsKey(text)
        }

    private fun <T> replay(
        steps: List<CachedField>, index: Int, obj: Any, clazz: Class<T>, text: String?, byText: Boolean
    ): CacheLookupResult<T>? {
        val step = steps[index]
        if (!step.field.declaringClass.isInstance(obj)) return null
        val value = ReflectionUtils.getFieldValue(obj, step.field) ?: return null
        for (candidate in candidates(value, step.type)) {
            if (candidate == null) continue
            if (index < steps.lastIndex) {
                replay(steps, index + 1, candidate, clazz, text, byText)?.let { return it }
            } else if (matches(candidate, clazz, text, byText)) {
                // A plain field's value is held by obj; anything else by the container.
                return CacheLookupResult(clazz.cast(candidate), if (step.type == CachedFieldType.REGULAR) obj else value)
            }
        }
        return null
    }

    private fun candidates(value: Any, type: CachedFieldType): List<Any?> = when (type) {
        CachedFieldType.REGULAR -> listOf(value)
        CachedFieldType.PROXY -> listOf(Proxy.getInvocationHandler(value))
        CachedFieldType.CHILD_VIEW -> (value as ViewGroup).let { group -> (0 until group.childCount).map(group::getChildAt) }
        // A collection step on a map field enters the collections among the map's values.
        CachedFieldType.COLLECTION ->
            if (value is Map<*, *>) value.values.filterIsInstance<Collection<*>>().flatten() else (value as Collection<*>).toList()
        CachedFieldType.MAP_KEY -> (value as Map<*, *>).keys.toList()
        CachedFieldType.MAP_VALUE -> (value as Map<*, *>).values.toList()
        CachedFieldType.OBJECT_ARRAY -> (value as Array<*>).asList()
        CachedFieldType.WEAKREFERENCE -> listOf((value as WeakReference<*>).get())
        CachedFieldType.ATOMICREFERENCE -> listOf((value as AtomicReference<*>).get())
    }
}
