package com.appharbr.sdk.utils

/**
 * How a step of a stored search path leaves the field it names: the field's value itself, the
 * proxy's invocation handler, a child of the view group, an element of the collection, a key or
 * value of the map, an element of the array, or the referent of a weak or atomic reference.
 */
enum class CachedFieldType {
    REGULAR, PROXY, CHILD_VIEW, COLLECTION, MAP_KEY, MAP_VALUE, OBJECT_ARRAY, WEAKREFERENCE, ATOMICREFERENCE
}
