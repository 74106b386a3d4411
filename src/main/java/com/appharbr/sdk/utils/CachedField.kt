package com.appharbr.sdk.utils

import java.lang.reflect.Field

/**
 * One step of a search path: the field that was read and how its value was entered.
 */
class CachedField(val field: Field, val type: CachedFieldType)
