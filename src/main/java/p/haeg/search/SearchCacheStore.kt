package p.haeg.search

import com.appharbr.sdk.utils.CachedField

/**
 * Keeps, per AdObjectType, the field path of the last successful search, for at most size types
 * (the least recently used goes first). Nothing is kept under the default type.
 */
class SearchCacheStore(private val size: Int, private val defaultType: AdObjectType) {
    private val paths = object : LinkedHashMap<AdObjectType, List<CachedField>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<AdObjectType, List<CachedField>>) =
            this.size > this@SearchCacheStore.size
    }

    @Synchronized
    fun contains(type: AdObjectType): Boolean = paths.containsKey(type)

    @Synchronized
    fun store(type: AdObjectType, path: FieldPathStack<CachedField>) {
        if (type != defaultType && path.isNotEmpty()) paths[type] = ArrayList(path)
    }

    @Synchronized
    fun getPaths(type: AdObjectType): List<CachedField> = paths[type].orEmpty()
}
