/*
 * resolve first replays the path stored under the type with CacheLookup, and walks the object
 * graph depth first only when that replay gives no value. The walk pushes one CachedField per step
 * onto a FieldPathStack and pops it on backtrack, so on a hit the stack holds exactly the route,
 * which resolve then stores. A VisitTracker keyed by identity and capped at 2000 entries keeps
 * cycles and shared objects from being entered twice.
 */
package p.haeg.search

import com.appharbr.sdk.utils.CachedField
import com.appharbr.sdk.utils.CachedFieldType

/**
 * Finds a value in an ad's object graph, to depth maxDepth: with byText the value whose text form
 * starts with text, otherwise the map that holds text as a key. The path found is kept in the shared
 * search cache under the given type and replayed first on the next ad.
 */
object AdUnitResolver {

    fun resolve(type: AdObjectType, root: Any, text: String, byText: Boolean, maxDepth: Int): ResolvedValue<Any>? {
        val cache = ObjectSearch.cache
        if (cache.contains(type)) {
            val cached = CacheLookup.lookup(type, Any::class.java, root, cache, text, byText)
            val value = cached.value
            // A cached hit has an empty path string, and its depth is the number of stored steps.
            if (value != null) return ResolvedValue(value, "", cached.owner, cache.getPaths(type).size)
        }
        val path = FieldPathStack<CachedField>()
        // The path is stored only when the search finds something; the store also drops empty
        // paths and the default type.
        return search(root, text, byText, maxDepth, 0, path, VisitTracker(2000), "")?.also { cache.store(type, path) }
    }

    private fun search(
        obj: Any, text: String, byText: Boolean, maxDepth: Int, level: Int,
        path: FieldPathStack<CachedField>, visited: VisitTracker<Any>, currentPath: String
    ): ResolvedValue<Any>? {
        // Levels run from 0, so a maxDepth of 4 reads fields on five levels of objects.
        if (level > maxDepth) return null
        // Marking obj before reading its fields makes any field that points back to it count as
        // visited.
        visited.mark(obj)
        for (field in ReflectionUtils.getFields(obj, true, ReflectionUtils.getFieldFilter(level))) {
            val value = ReflectionUtils.getFieldValue(obj, field) ?: continue
            if (visited.isVisited(value) || ValueFilter.isExcluded(value) || ReflectionUtils.isIgnored(value) || value.javaClass.isEnum) continue
            val fieldPath = "$currentPath.${field.name}"
            // For example, with byText false and text "PLACEMENT_TYPE", a field holding a map with
            // that key matches here as one REGULAR step, and obj is its owner.
            if (CacheLookup.matches(value, Any::class.java, text, byText)) {
                path.push(CachedField(field, CachedFieldType.REGULAR))
                return ResolvedValue(value, fieldPath, obj, level)
            }
            // Maps are entered through their values only, never their keys.
            val (type, items) = when (value) {
                is Map<*, *> -> CachedFieldType.MAP_VALUE to value.values
                is Collection<*> -> CachedFieldType.COLLECTION to value
                is Array<*> -> CachedFieldType.OBJECT_ARRAY to value.asList()
                else -> CachedFieldType.REGULAR to listOf(value)
            }
            val isContainer = type != CachedFieldType.REGULAR
            // Marking the container keeps another field that shares it from being entered again.
            if (isContainer) visited.mark(value)
            for (item in items) {
                if (item == null || ValueFilter.isExcluded(item) || (isContainer && visited.isVisited(item))) continue
                // The step is pushed before both the match test and the recursion, so the path
                // covers it either way.
                path.push(CachedField(field, type))
                if (isContainer && CacheLookup.matches(item, Any::class.java, text, byText)) {
                    // The owner of a matched element is the container, as CacheLookup reports for
                    // non-REGULAR steps.
                    return ResolvedValue(item, fieldPath, value, level)
                }
                search(item, text, byText, maxDepth, level + 1, path, visited, fieldPath)?.let { return it }
                // Popping on a miss keeps the stack equal to the route to the current object.
                path.pop()
            }
        }
        return null
    }
}
