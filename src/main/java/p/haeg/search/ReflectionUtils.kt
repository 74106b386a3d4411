package p.haeg.search

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.function.Predicate

/**
 * Reads an object's fields for the searches.
 */
object ReflectionUtils {

    /**
     * The fields of obj's class that pass filter, and of its superclasses when includeInherited.
     */
    @JvmStatic
    fun getFields(obj: Any, includeInherited: Boolean, filter: Predicate<Field>): Array<Field> {
        val fields = ArrayList<Field>()
        var type: Class<*>? = obj.javaClass
        while (type != null && type != Any::class.java) {
            try {
                type.declaredFields.filterTo(fields) { filter.test(it) }
            } catch (e: Throwable) {
                ErrorLogger.log(e)
            }
            type = if (includeInherited) type.superclass else null
        }
        return fields.toTypedArray()
    }

    /**
     * Synthetic fields are never read. Static fields are read only on the first level, where the
     * starting object's own class may hold what is searched; deeper they would lead everywhere.
     */
    @JvmStatic
    fun getFieldFilter(level: Int): Predicate<Field> = Predicate {
        !it.isSynthetic && (level == 0 || !Modifier.isStatic(it.modifiers))
    }

    /**
     * The field's value, or null when it cannot be read.
     */
    @JvmStatic
    fun getFieldValue(obj: Any, field: Field): Any? = try {
        field.isAccessible = true
        field.get(obj)
    } catch (e: Throwable) {
        null
    }

    /**
     * Values whose insides never hold an ad object: primitive arrays, threads, class loaders and
     * reflection handles.
     */
    @JvmStatic
    fun isIgnored(value: Any): Boolean = value.javaClass.componentType?.isPrimitive == true ||
            value is Thread || value is ClassLoader || value is AccessibleObject
}
