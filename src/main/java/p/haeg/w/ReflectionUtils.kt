package p.haeg.w

import java.lang.reflect.Field
import java.lang.reflect.Modifier

object ReflectionUtils {
    /** The field of that name that the class or one of its superclasses declares, or null. */
    fun findField(type: Class<*>, name: String): Field? {
        var declaring: Class<*>? = type
        while (declaring != null) {
            declaring.declaredFields.firstOrNull { it.name == name }?.let { return it }
            declaring = declaring.superclass
        }
        return null
    }

    /** Like [findField], but a missing field throws [NoSuchFieldException]. */
    fun lookupField(type: Class<*>, name: String): Field = findField(type, name) ?: throw NoSuchFieldException(name)

    @Suppress("UNCHECKED_CAST")
    fun <T> readField(target: Any, field: Field): T? {
        field.isAccessible = true
        return field.get(target) as T?
    }
}

object ObjectCaster {
    /**
     * The object as a [type], or else the first of its fields' values that is one, searching the
     * values' own fields [depth] levels further down.
     */
    fun <T> cast(type: Class<T>, obj: Any, depth: Int): T? {
        if (type.isInstance(obj)) return type.cast(obj)
        val values = mutableListOf<Any>()
        var declaring: Class<*>? = obj.javaClass
        while (declaring != null) {
            for (field in declaring.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.type.isPrimitive) continue
                val value = runCatching { ReflectionUtils.readField<Any>(obj, field) }.getOrNull() ?: continue
                if (type.isInstance(value)) return type.cast(value)
                values += value
            }
            declaring = declaring.superclass
        }
        if (depth > 0) values.firstNotNullOfOrNull { cast(type, it, depth - 1) }?.let { return it }
        return null
    }
}
