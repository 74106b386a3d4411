package p.haeg.search;

import android.view.View;
import android.view.ViewGroup;

import com.appharbr.sdk.utils.CachedField;
import com.appharbr.sdk.utils.CachedFieldType;
import com.ironsource.mediationsdk.AbstractAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ObjectSearch provides reflective search for a specific field type within an object graph.
 * <p>
 * This class traverses fields, collections, maps, object arrays, weak/atomic references, proxies, and
 * nested structures to locate a desired instance. Results of the cached variants are stored in {@link #cache}
 * for faster lookups.
 * </p>
 *
 * <h3>Features:</h3>
 * <ul>
 *     <li>Reflective search by type, field name or method name</li>
 *     <li>Depth-limited recursion</li>
 *     <li>Support for collections, arrays, and maps</li>
 *     <li>Caching of resolved field paths for reuse</li>
 * </ul>
 */
public class ObjectSearch {

	/**
	 * The cache is built during class initialization and shared by every cached search. Calling
	 * the empty init() is enough to trigger that.
	 */
	public static final SearchCacheStore cache = new SearchCacheStore(SdkConfig.INSTANCE.getCacheSize(), AdObjectType.getDefault());

	/**
	 * Attempts to find the first instance of the given type within the object graph.
	 *
	 * @param clazz     the class type to search for
	 * @param startFrom the object to start the search from
	 * @param maxDepth  the maximum recursion depth (default: 50 if null)
	 * @param <T>       the type of the desired instance
	 * @return the found instance or null if not found
	 */
	public static <T> T findInstance(Class<T> clazz, Object startFrom, Integer maxDepth) {
		// Values of an already visited class are not searched again, even on the first level.
		return findInstance(clazz, startFrom, maxDepth, false);
	}

	/**
	 * Attempts to find the first instance of the given type within the object graph.
	 *
	 * @param clazz     the class type to search for
	 * @param startFrom the object to start the search from
	 * @param maxDepth  the maximum recursion depth (default: 50 if null)
	 * @param isChecked if true, values whose class was already visited are searched again on the first level
	 * @param <T>       the type of the desired instance
	 * @return the found instance or null if not found
	 */
	public static <T> T findInstance(Class<T> clazz, Object startFrom, Integer maxDepth, boolean isChecked) {
		if (startFrom == null) {
			return null;
		}

		if (clazz.isInstance(startFrom)) {
			return (T) startFrom;
		}
		// Each call uses a fresh tracker that is reset afterwards, so visited state from one
		// search never affects another.
		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Skip cache — live resolution only
		ResolvedValue<T> result = findPath(clazz, startFrom, visitTracker, new HashSet<>(), new FieldPathStack<>(), "", maxDepth != null ? maxDepth : 50, 0, isChecked);
		visitTracker.reset();

		if (result != null) {
			return result.getValue();
		}
		return null;
	}

	/**
	 * Finds the object that declares a field with the specified name at any depth.
	 *
	 * @param fieldName the field name to search for
	 * @param startFrom the object to start from
	 * @param maxDepth  the maximum recursion depth (default: 50 if null)
	 * @return the object holding the matching field, or null
	 */
	public static Object findByFieldName(String fieldName, Object startFrom, Integer maxDepth) {
		if (startFrom == null) {
			return null;
		}
		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Starts at level 0 with a fresh class tracker and no exempt classes.
		ResolvedValue<Object> resolvedValue = findByNamePath(fieldName, startFrom, visitTracker, new HashSet<>(), "", maxDepth != null ? maxDepth : 50, 0,
				false);
		visitTracker.reset();

		if (resolvedValue != null) {
			return resolvedValue.getValue();
		}
		return null;
	}

	/**
	 * Finds the first instance of the specified type, using cached paths for faster subsequent access.
	 *
	 * @param baseType  identifier for base type
	 * @param clazz     class of the desired instance
	 * @param startFrom object to start search from
	 * @param maxDepth  maximum recursion depth
	 * @param <T>       the expected type
	 * @return the instance found or null
	 */
	public static <T> T findInstanceCached(AdObjectType baseType, Class<T> clazz, Object startFrom, Integer maxDepth) {
		if (startFrom == null) {
			return null;
		}

		if (clazz.isInstance(startFrom)) {
			return (T) startFrom; // Early return — NO caching
		}

		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Try looking up instance from cache

		if (cache.contains(baseType)) {
			// A hit is returned directly. A miss or a failed lookup falls through to a live
			// search, whose path is stored under baseType if it succeeds.
			CacheLookupResult<T> cached = CacheLookup.lookup(baseType, clazz, startFrom, cache, null, false);
			if (cached.isFound()) {
				return cached.getValue();
			}
		}
		// Cache miss or failure — proceed with live resolution
		FieldPathStack<CachedField> newPath = new FieldPathStack<>();

		ResolvedValue<T> result = findPath(clazz, startFrom, visitTracker, new HashSet<>(), newPath, "", maxDepth, 0, false);
		visitTracker.reset();

		if (result != null) {
			// Only successful searches are stored, so a failed search leaves the cache unchanged
			// and the next call searches live again.
			cache.store(baseType, newPath);
			return result.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Finds the first instance of the specified type using cached resolution paths.
	 * A live search is only done when the cache holds nothing for the base type.
	 *
	 * @param baseType  cache key
	 * @param clazz     class type to find
	 * @param startFrom object graph root
	 * @param maxDepth  max depth to search
	 * @param <T>       expected type
	 * @param checked   if true, values whose class was already visited are searched again on the first level
	 * @return resolved instance or null
	 */
	public static <T> T findInstanceCachedChecked(AdObjectType baseType, Class<T> clazz, Object startFrom, Integer maxDepth, boolean checked) {
		if (startFrom == null) {
			return null;
		}

		if (clazz.isInstance(startFrom)) {
			return (T) startFrom; // Early return — NO caching
		}

		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Try looking up instance from cache
		if (cache.contains(baseType)) {
			CacheLookupResult<T> cached = CacheLookup.lookup(baseType, clazz, startFrom, cache, null, false);
			if (cached.isFound()) {
				return cached.getValue();
			}
		} else {

			// Cache miss — proceed with live resolution
			FieldPathStack<CachedField> newPath = new FieldPathStack<>();

			ResolvedValue<T> result = findPath(clazz, startFrom, visitTracker, new HashSet<>(), newPath, "", maxDepth, 0, checked);
			visitTracker.reset();

			if (result != null) {
				cache.store(baseType, newPath);
				return result.getValue();
			}
		}
		return null;
	}

	/**
	 * Like {@link #findInstanceCached} but skips certain classes during search.
	 *
	 * @param baseType          cache identifier
	 * @param clazz             type to find
	 * @param startFrom         start object
	 * @param excludedClassList classes to exclude
	 * @param maxDepth          maximum recursion depth (default: 50 if null)
	 * @param <T>               target type
	 * @return resolved instance or null
	 */
	public static <T> T findInstanceCachedExcluding(AdObjectType baseType, Class<T> clazz, Object startFrom, Class<?>[] excludedClassList,
			Integer maxDepth) {
		if (startFrom == null) {
			return null;
		}

		if (clazz.isInstance(startFrom)) {
			return (T) startFrom; // Early return — NO caching
		}

		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Try looking up instance from cache

		if (cache.contains(baseType)) {
			CacheLookupResult<T> cached = CacheLookup.lookup(baseType, clazz, startFrom, cache, null, false);
			if (cached.isFound()) {
				return cached.getValue();
			}

		}
		// Exclusions apply only to the live search; a cache hit above is returned regardless of
		// them.
		visitTracker.exclude(excludedClassList);
		FieldPathStack<CachedField> newPath = new FieldPathStack<>();

		// Cache miss or failure — proceed with live resolution
		ResolvedValue<T> result = findPath(clazz, startFrom, visitTracker, new HashSet<>(), newPath, "", maxDepth != null ? maxDepth : 50, 0, false);
		visitTracker.reset();

		if (result != null) {
			cache.store(baseType, newPath);
			return result.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Recursively gathers all instances of the given class type in the object graph.
	 *
	 * @param clazz The type of the instances to collect.
	 * @param obj   The part of object graph that we want to search.
	 * @param depth To limit the recursion depth.
	 * @param <T>   This is our return type. For example, when you set the AbstractAdapter, then it will return the all instances of AbstractAdapter in
	 *              the object graph.
	 * @return Returns all the matching instances inside the object graph of the given instance.
	 */
	public static <T> Set<T> findAll(Class<T> clazz, Object obj, int depth) {
		// This tracker holds instances, not classes.
		VisitTracker<Object> visitTracker = new VisitTracker<>(2000);
		try {
			// If collectAll throws IllegalAccessException, the partial results are dropped and an
			// empty set is returned.
			return collectAll(clazz, obj, visitTracker, new HashSet<T>(), 0, depth);
		} catch (IllegalAccessException ignored) {
		} finally {
			visitTracker.reset();
		}
		return new HashSet<>();
	}

	/**
	 * Recursive part of {@link #findAll}; adds every matching instance to {@code collectedInstances}.
	 */
	public static <T> Set<T> collectAll(Class<T> clazz, Object obj, VisitTracker<Object> visitTracker,
			HashSet<T> collectedInstances, int currentDepth, int maxDepth) throws IllegalAccessException {
		if (currentDepth > maxDepth) {
			return collectedInstances;
		}

		Field[] fields = ReflectionUtils.getFields(obj, true, ReflectionUtils.getFieldFilter(currentDepth));

		if (fields.length < 1) {
			return collectedInstances;
		}

		// Skip objects from the SDK's own packages
		if (obj.getClass().getPackage() != null &&
				(obj.getClass().getPackage().getName().startsWith("com.appharbr") || obj.getClass().getPackage().getName().startsWith("p.haeg.w"))) {
			return collectedInstances; // Stop traversal or skip processing
		}

		for (Field field : fields) {
			Object val = ReflectionUtils.getFieldValue(obj, field);

			// Null fields are skipped before the visited check, so they are never marked.
			if (val == null) {
				continue; // There is no point of checking the null values
			}
			try {

				if (visitTracker.isVisited(val) || ValueFilter.isExcluded(val) ||
						ReflectionUtils.isIgnored(val)) {
					continue;
				}

				// Matches are collected but not descended, so a target nested inside another
				// target is not found.
				if (clazz.isInstance(val)) {
					visitTracker.mark(val);
					collectedInstances.add((T) val);
					continue;
				}

				if (val instanceof Proxy) {
					InvocationHandler invocationHandler = Proxy.getInvocationHandler(val);
					collectAll(clazz, invocationHandler, visitTracker, collectedInstances, currentDepth + 1, maxDepth);
					continue;
				}
				// Only direct children are tested and none are descended here. The ViewGroup then
				// falls through to the regular step at the bottom.
				if (val instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) val;
					if (viewGroup.getChildCount() > 0) {
						for (int i = 0; i < viewGroup.getChildCount(); i++) {
							View child = viewGroup.getChildAt(i);

							if (clazz.isInstance(child)) {
								visitTracker.mark(child);
								collectedInstances.add((T) child);
							}
						}
					}
				}

				if (val instanceof Collection) {
					// Collections over 30 elements are marked visited and skipped unsearched,
					// which bounds the cost; maps and arrays share the same cap. A 31-element list
					// contributes nothing, not even its direct matches.
					if (((Collection<?>) val).size() > 30) {
						visitTracker.mark(val);
						continue;
					}
					for (Object contained : (Collection<?>) val) {
						if (clazz.isInstance(contained)) {
							visitTracker.mark(contained);
							collectedInstances.add((T) contained);
						} else if (contained != null && !ValueFilter.isExcluded(contained)) {
							// An element equal to the owner is skipped so the search does not step
							// back into obj.
							if (contained.equals(obj)) {
								continue;
							}
							visitTracker.mark(contained);
							collectAll(clazz, contained, visitTracker, collectedInstances, currentDepth + 1, maxDepth);
						}
					}
					continue;
				}

				if (val instanceof Map) {
					try {
						if (((Map<?, ?>) val).size() > 30) {
							visitTracker.mark(val);
							continue;
						}
						for (Map.Entry<?, ?> entry : ((Map<?, ?>) val).entrySet()) {
							if (clazz.isInstance(entry.getKey())) {
								visitTracker.mark(entry.getKey());
								collectedInstances.add((T) entry.getKey());
							} else if (entry.getKey() != null && !ValueFilter.isExcluded(entry.getKey()) && !entry.getKey().equals(obj)) {
								visitTracker.mark(entry.getKey());
								collectAll(clazz, entry.getKey(), visitTracker, collectedInstances, currentDepth + 1, maxDepth);
							}

							// A value equal to obj is not searched, even when its key was.
							if (entry.getValue() == null || ValueFilter.isExcluded(entry.getValue()) || entry.getValue().equals(obj)) {
								continue;
							}

							if (clazz.isInstance(entry.getValue())) {
								visitTracker.mark(entry.getValue());
								collectedInstances.add((T) entry.getValue());
							} else if (entry.getValue() instanceof Collection<?>) {
								if (((Collection<?>) entry.getValue()).isEmpty()) continue;
								for (Object contained : (Collection<?>) entry.getValue()) {
									if (clazz.isInstance(contained)) {
										visitTracker.mark(contained);
										collectedInstances.add((T) contained);
									} else if (contained != null && !ValueFilter.isExcluded(contained)) {
										if (contained.equals(obj)) {
											continue;
										}
										visitTracker.mark(contained);
										collectAll(clazz, contained, visitTracker, collectedInstances, currentDepth + 1, maxDepth);
									}
								}
							} else if (entry.getValue() != null) {
								visitTracker.mark(entry.getValue());
								collectAll(clazz, entry.getValue(), visitTracker, collectedInstances, currentDepth + 1, maxDepth);
							}
						}
						continue;
					} catch (ConcurrentModificationException e) {
						ErrorLogger.log(e);
					}
				}

				if (val instanceof Object[]) {
					if (((Object[]) val).length > 30) {
						visitTracker.mark(val);
						continue;
					}
					if (((Object[]) val).length < 1) {
						continue;
					}
					for (Object contained : (Object[]) val) {
						if (clazz.isInstance(contained)) {
							visitTracker.mark(contained);
							collectedInstances.add((T) contained);
						} else if (contained != null && !contained.getClass().isEnum()) {
							visitTracker.mark(contained);
							collectAll(clazz, contained, visitTracker, collectedInstances, currentDepth + 1, maxDepth);
						}
					}
					continue;
				}

				if (val instanceof WeakReference && clazz.isInstance(((WeakReference<?>) val).get())) {
					visitTracker.mark(((WeakReference<?>) val).get());
					collectedInstances.add((T) ((WeakReference<?>) val).get());
					continue;
				}

				if (val instanceof AtomicReference && clazz.isInstance(((AtomicReference<?>) val).get())) {
					visitTracker.mark(((AtomicReference<?>) val).get());
					collectedInstances.add((T) ((AtomicReference<?>) val).get());
					continue;
				}

				visitTracker.mark(val);
				collectAll(clazz, val, visitTracker, collectedInstances, currentDepth + 1, maxDepth);
			} catch (Throwable e) {
				ErrorLogger.log(e);
			}
		}

		return collectedInstances;
	}

	/**
	 * Recursively searches for the first instance of {@code clazz}, recording the traversed fields in {@code path}.
	 */
	public static <T> ResolvedValue<T> findPath(Class<T> clazz, Object obj, VisitTracker<Class<?>> visitTracker, HashSet<Class<?>> exemptClasses,
			FieldPathStack<CachedField> path, String currentPath, int maxDepth, int recursionLevel, boolean isChecked) {

		// Levels 0 through maxDepth are searched. With maxDepth 0, only the root's own fields are
		// tested and nothing is descended into.
		if (recursionLevel > maxDepth) {
			// Unmarking the class lets a class cut off by the depth limit still be reached along a
			// shorter route. The pop drops the entry the caller pushed for this step.
			visitTracker.remove(obj.getClass());
			path.pop();
			return null;
		}

		// Skip objects from the SDK's own packages
		if (obj.getClass().getPackage() != null &&
				(obj.getClass().getPackage().getName().startsWith("com.appharbr") || obj.getClass().getPackage().getName().startsWith("p.haeg.w"))) {
			path.pop();
			return null; // Stop traversal or skip processing
		}

		Field[] classFields = ReflectionUtils.getFields(obj, true, ReflectionUtils.getFieldFilter(recursionLevel));

		if (classFields.length < 1) {
			path.pop();
			return null;
		}
		for (Field field : classFields) {

			Object fieldValue = ReflectionUtils.getFieldValue(obj, field);

			// Enums and filtered values are dropped before the target test, so such a value is
			// never returned even when it is an instance of clazz.
			if (fieldValue == null || fieldValue.getClass().isEnum() || ValueFilter.isExcluded(fieldValue)) {
				continue;
			}

			try {

				// Classes, not instances, are tracked here, so once one value of a class has been
				// entered, later values of the same class are skipped unless the class is in
				// exemptClasses. isChecked lifts this only for the starting object's own fields,
				// because every recursive call passes false.
				if (!isChecked && visitTracker.isVisited(fieldValue.getClass()) && !exemptClasses.contains(fieldValue.getClass())) {
					continue;
				}

				if (ReflectionUtils.isIgnored(fieldValue)) {
					continue;
				}

				// For a direct field hit the owner is obj. Hits found inside containers below
				// record the container as owner instead.
				if (clazz.isInstance(fieldValue)) {
					path.push(new CachedField(field, CachedFieldType.REGULAR));
					return new ResolvedValue<>((T) fieldValue, currentPath + "." + field.getName(), obj, recursionLevel);
				}

				if (fieldValue instanceof Proxy) {
					InvocationHandler invocationHandler = Proxy.getInvocationHandler(fieldValue);
					path.push(new CachedField(field, CachedFieldType.PROXY));
					ResolvedValue<T> result = findPath(clazz, invocationHandler, visitTracker, exemptClasses, path, currentPath + "." + field.getName(),
							maxDepth, recursionLevel + 1, false);
					if (result != null) {
						return result;
					}
					continue;
				}

				// There is no continue after the children, so a ViewGroup is then also descended
				// through its own fields by the regular step at the bottom.
				if (fieldValue instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) fieldValue;
					if (viewGroup.getChildCount() > 0) {
						for (int i = 0; i < viewGroup.getChildCount(); i++) {
							View child = viewGroup.getChildAt(i);

							if (child == null) {
								continue;
							}

							// The CHILD_VIEW entry is pushed once per child. A failing child's
							// recursive call pops it again, so only the entry for the child that
							// leads to the match remains.
							path.push(new CachedField(field, CachedFieldType.CHILD_VIEW));
							if (clazz.isInstance(child)) {
								return new ResolvedValue<>((T) child, currentPath + "." + field.getName(), viewGroup, recursionLevel);
							}

							ResolvedValue<T> result = findPath(clazz, child, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
							if (result != null) {
								return result;
							}
						}
					}
				}

				if (fieldValue instanceof Collection) {
					if (((Collection<?>) fieldValue).isEmpty()) {
						continue;
					}

					// The last entry being this same collection field means obj is an element
					// reached through it, as in nodes that each hold the same list. Descending the
					// field again would only repeat that structure.
					if (!path.isEmpty() && path.lastElement().getType() == CachedFieldType.COLLECTION && path.lastElement().getField().equals(field)) {
						continue;
					}

					for (Object containedValue : (Collection<?>) fieldValue) {

						if (clazz.isInstance(containedValue)) {
							path.push(new CachedField(field, CachedFieldType.COLLECTION));
							return new ResolvedValue<>((T) containedValue, currentPath + "." + field.getName(), fieldValue, recursionLevel);
						} else if (containedValue != null && !ValueFilter.isExcluded(containedValue)) {
							// An element equal to the owner is skipped so the search does not step
							// straight back into obj; equals() is used here, not identity.
							if (containedValue.equals(obj)) {
								continue;
							}
							visitTracker.mark(containedValue.getClass());
							path.push(new CachedField(field, CachedFieldType.COLLECTION));
							ResolvedValue<T> result = findPath(clazz, containedValue, visitTracker, exemptClasses, path, currentPath + "." + field.getName(),
									maxDepth, recursionLevel + 1, false);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}

				if (fieldValue instanceof Map) {

					// The last entry being this same map field means obj came from this map's keys
					// or values; descending it again would only repeat that structure.
					if (!path.isEmpty() && (
							path.lastElement().getType() == CachedFieldType.MAP_KEY || path.lastElement().getType() == CachedFieldType.MAP_VALUE)
							&& path.lastElement().getField().equals(field)) {
						continue;
					}

					try {
						for (Map.Entry<?, ?> entry : ((Map<?, ?>) fieldValue).entrySet()) {

							if (clazz.isInstance(entry.getKey())) {
								path.push(new CachedField(field, CachedFieldType.MAP_KEY));
								return new ResolvedValue<>((T) entry.getKey(), currentPath + "." + field.getName(), fieldValue, recursionLevel);
							} else if (entry.getKey() != null && !ValueFilter.isExcluded(entry.getKey()) && !entry.getKey().equals(obj)) {
								visitTracker.mark(entry.getKey().getClass());
								path.push(new CachedField(field, CachedFieldType.MAP_KEY));
								ResolvedValue<T> keyResult = findPath(clazz, entry.getKey(), visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
								if (keyResult != null) {
									return keyResult;
								}
							}

							if (entry.getValue() == null || ValueFilter.isExcluded(entry.getValue()) || entry.getValue().equals(obj)) {
								continue;
							}

							if (clazz.isInstance(entry.getValue())) {
								path.push(new CachedField(field, CachedFieldType.MAP_VALUE));
								return new ResolvedValue<>((T) entry.getValue(), currentPath + "." + field.getName(), fieldValue, recursionLevel);
							} else if (entry.getValue() instanceof Collection<?>) {
								if (((Collection<?>) entry.getValue()).isEmpty()) continue;
								for (Object containedValue : (Collection<?>) entry.getValue()) {
									if (clazz.isInstance(containedValue)) {
										path.push(new CachedField(field, CachedFieldType.COLLECTION));
										return new ResolvedValue<>((T) containedValue, currentPath + "." + field.getName(), fieldValue, recursionLevel);
									} else if (containedValue != null && !ValueFilter.isExcluded(containedValue)) {
										if (containedValue.equals(obj)) {
											continue;
										}
										visitTracker.mark(containedValue.getClass());
										path.push(new CachedField(field, CachedFieldType.COLLECTION));
										ResolvedValue<T> collectionResult = findPath(clazz, containedValue, visitTracker, exemptClasses, path, currentPath + "." + field.getName(),
												maxDepth, recursionLevel + 1, false);
										if (collectionResult != null) {
											return collectionResult;
										}
									}
								}
							} else if (entry.getValue() != null) {
								visitTracker.mark(entry.getValue().getClass());
								path.push(new CachedField(field, CachedFieldType.MAP_VALUE));
								ResolvedValue<T> entryResult = findPath(clazz, entry.getValue(), visitTracker, exemptClasses, path, currentPath + "." + field.getName(),
										maxDepth, recursionLevel + 1, false);
								if (entryResult != null) {
									return entryResult;
								}
							}
						}
						continue;
					} catch (ConcurrentModificationException e) {
						ErrorLogger.log(e);
					}
				}

				if (fieldValue instanceof Object[]) {
					if (((Object[]) fieldValue).length < 1) {
						continue;
					}
					if (!path.isEmpty() && path.lastElement().getType() == CachedFieldType.OBJECT_ARRAY && path.lastElement().getField().equals(field)) {
						continue;
					}
					for (Object arrayElement : (Object[]) fieldValue) {
						if (clazz.isInstance(arrayElement)) {
							path.push(new CachedField(field, CachedFieldType.OBJECT_ARRAY));
							return new ResolvedValue<>((T) arrayElement, currentPath + "." + field.getName(), fieldValue, recursionLevel);
						} else if (arrayElement != null && !arrayElement.getClass().isEnum()) {
							visitTracker.mark(arrayElement.getClass());
							path.push(new CachedField(field, CachedFieldType.OBJECT_ARRAY));
							ResolvedValue<T> result = findPath(clazz, arrayElement, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}

				// A reference counts as a hit only when its referent is the target. Otherwise the
				// reference object itself is descended by the regular step below.
				if (fieldValue instanceof WeakReference && clazz.isInstance(((WeakReference<?>) fieldValue).get())) {
					path.push(new CachedField(field, CachedFieldType.WEAKREFERENCE));
					return new ResolvedValue<>((T) ((WeakReference<?>) fieldValue).get(), currentPath + "." + field.getName(), fieldValue, recursionLevel);
				}

				if (fieldValue instanceof AtomicReference && clazz.isInstance(((AtomicReference<?>) fieldValue).get())) {
					path.push(new CachedField(field, CachedFieldType.ATOMICREFERENCE));
					return new ResolvedValue<>((T) ((AtomicReference<?>) fieldValue).get(), currentPath + "." + field.getName(), fieldValue, recursionLevel);
				}

				visitTracker.mark(fieldValue.getClass());
				path.push(new CachedField(field, CachedFieldType.REGULAR));
				ResolvedValue<T> result = findPath(clazz, fieldValue, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);

				if (result != null) {
					return result;
				}

			} catch (Throwable e) {
				ErrorLogger.log(e);
			}
		}
		// Every recursive call is preceded by exactly one push, and every null return pops one
		// entry, so a failed branch leaves path as it found it and a success leaves the full route
		// from the root. Example: if root.mAd holds X and X.listener is the target, the stack ends
		// as [REGULAR mAd, REGULAR listener] and the path string is ".mAd.listener".
		path.pop();
		return null;

	}

	/**
	 * Specifically searches for an instance of {@link AbstractAdapter}, matching the provider name.
	 *
	 * @param startFrom    The original object we want to check.
	 * @param providerName Unique identifier to choose the right adapter from the right provider.
	 * @param depth        To limit the recursion depth.
	 * @return {@link ResolvedValue} containing the adapter or null if not found
	 */
	public static ResolvedValue<AbstractAdapter> findAdapter(Object startFrom, String providerName, int depth) {
		if (startFrom == null)
			return null;
		VisitTracker<Object> visitTracker = new VisitTracker<>(2000);
		FieldPathStack<CachedField> path = new FieldPathStack<>();
		ResolvedValue<AbstractAdapter> result = findAdapterPath(startFrom, visitTracker, new HashSet<>(), path, "", depth, 0, false, providerName);
		visitTracker.reset();
		// The path is only built during the search and is not cached. The route is kept in the
		// returned value's path string.
		path.clear();
		return result;
	}

	/**
	 * Recursive part of {@link #findAdapter}; view groups are not descended into.
	 */
	public static ResolvedValue<AbstractAdapter> findAdapterPath(Object obj, VisitTracker<Object> visitTracker,
			HashSet<Class<?>> exemptClasses,
			FieldPathStack<CachedField> path, String currentPath,
			int maxDepth, int recursionLevel, boolean isChecked,
			String providerName) {

		if (recursionLevel > maxDepth) {
			visitTracker.remove(obj);
			path.pop();
			return null;
		}

		// Skip objects from the SDK's own packages
		if (obj.getClass().getPackage() != null &&
				(obj.getClass().getPackage().getName().startsWith("com.appharbr") || obj.getClass().getPackage().getName().startsWith("p.haeg.w"))) {
			path.pop();
			return null; // Stop traversal or skip processing
		}

		Field[] fields = ReflectionUtils.getFields(obj, true, ReflectionUtils.getFieldFilter(recursionLevel));

		if (fields.length < 1) {
			path.pop();
			return null;
		}

		for (Field field : fields) {
			Object value = ReflectionUtils.getFieldValue(obj, field);

			if (value == null || value.getClass().isEnum() || ValueFilter.isExcluded(value)) {
				continue; // Skip null, enum, or excluded values
			}

			try {

				// This tracker holds instances, so distinct objects of an already seen class are
				// still searched.
				if (!isChecked && visitTracker.isVisited(value)) {
					if (!exemptClasses.contains(value.getClass()))
						continue;
				}

				if (ReflectionUtils.isIgnored(value)) {
					continue;
				}

				// An adapter from another provider is skipped and not descended into.
				if (value instanceof AbstractAdapter) {
					AbstractAdapter adapter = (AbstractAdapter) value;
					if (!adapter.getProviderName().equals(providerName)) {
						continue;
					}
					path.push(new CachedField(field, CachedFieldType.REGULAR));
					return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
				}

				if (value instanceof Proxy) {
					Object invocationHandler = Proxy.getInvocationHandler(value);
					path.push(new CachedField(field, CachedFieldType.PROXY));
					ResolvedValue<AbstractAdapter> result = findAdapterPath(invocationHandler, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
					if (result != null) {
						return result;
					}
					continue;
				}

				// View hierarchies are never searched for adapters.
				if (value instanceof ViewGroup) {
					continue;
				}

				if (value instanceof Collection) {
					if (((Collection<?>) value).isEmpty()) {
						continue;
					}

					if (!path.isEmpty() && path.lastElement().getType() == CachedFieldType.COLLECTION && path.lastElement().getField().equals(field)) {
						continue;
					}

					for (Object item : (Collection<?>) value) {
						if (item instanceof AbstractAdapter) {
							AbstractAdapter adapter = (AbstractAdapter) item;
							if (adapter.getProviderName().equals(providerName)) {
								path.push(new CachedField(field, CachedFieldType.COLLECTION));
								return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
							}
							continue;
						} else if (item != null && !ValueFilter.isExcluded(item)) {
							if (item.equals(obj)) {
								continue;
							}
							// Elements are marked as instances before descending, so the same
							// object reached again later is skipped.
							visitTracker.mark(item);
							path.push(new CachedField(field, CachedFieldType.COLLECTION));
							ResolvedValue<AbstractAdapter> result = findAdapterPath(item, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}
				if (value instanceof Map) {

					if (!path.isEmpty() && (
							path.lastElement().getType() == CachedFieldType.MAP_KEY || path.lastElement().getType() == CachedFieldType.MAP_VALUE)
							&& path.lastElement().getField().equals(field)) {
						continue;
					}
					try {
						for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {

							if (entry.getKey() instanceof AbstractAdapter) {
								AbstractAdapter adapter = (AbstractAdapter) entry.getKey();
								if (adapter.getProviderName().equals(providerName)) {
									path.push(new CachedField(field, CachedFieldType.MAP_KEY));
									return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
								}
								continue;
							} else if (entry.getKey() != null && !ValueFilter.isExcluded(entry.getKey()) && !entry.getKey().equals(obj)) {
								visitTracker.mark(entry.getKey());
								path.push(new CachedField(field, CachedFieldType.MAP_KEY));
								ResolvedValue<AbstractAdapter> keyResult = findAdapterPath(entry.getKey(), visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
								if (keyResult != null) {
									return keyResult;
								}
							}

							if (entry.getValue() == null || ValueFilter.isExcluded(entry.getValue()) || entry.getValue().equals(obj)) {
								continue;
							}

							if (entry.getValue() instanceof AbstractAdapter) {
								AbstractAdapter adapter = (AbstractAdapter) entry.getValue();
								if (adapter.getProviderName().equals(providerName)) {
									path.push(new CachedField(field, CachedFieldType.MAP_VALUE));
									return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
								}
							} else if (entry.getValue() instanceof Collection<?>) {
								if (((Collection<?>) entry.getValue()).isEmpty()) continue;
								for (Object containedValue : (Collection<?>) entry.getValue()) {
									if (containedValue instanceof AbstractAdapter) {
										AbstractAdapter adapter = (AbstractAdapter) containedValue;
										if (adapter.getProviderName().equals(providerName)) {
											path.push(new CachedField(field, CachedFieldType.COLLECTION));
											return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
										}
										continue;
									} else if (containedValue != null && !ValueFilter.isExcluded(containedValue)) {
										if (containedValue.equals(obj)) {
											continue;
										}
										visitTracker.mark(containedValue);
										path.push(new CachedField(field, CachedFieldType.COLLECTION));
										ResolvedValue<AbstractAdapter> collectionResult = findAdapterPath(containedValue, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
										if (collectionResult != null) {
											return collectionResult;
										}
									}
								}
								continue;
							} else if (entry.getValue() != null) {
								visitTracker.mark(entry.getValue());
								path.push(new CachedField(field, CachedFieldType.MAP_VALUE));
								ResolvedValue<AbstractAdapter> mapValueResult = findAdapterPath(entry.getValue(), visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false,
										providerName);
								if (mapValueResult != null) {
									return mapValueResult;
								}
							}
						}
						continue;
					} catch (ConcurrentModificationException e) {
						ErrorLogger.log(e);
					}
				}
				if (value instanceof Object[]) {
					if (((Object[]) value).length < 1) {
						continue;
					}
					// The last entry being this same array field means obj is an element reached
					// through it; descending the field again would only repeat that structure.
					if (!path.isEmpty() && path.lastElement().getType() == CachedFieldType.OBJECT_ARRAY && path.lastElement().getField().equals(field)) {
						continue;
					}
					for (Object item : (Object[]) value) {
						if (item instanceof AbstractAdapter) {
							AbstractAdapter adapter = (AbstractAdapter) item;
							if (adapter.getProviderName().equals(providerName)) {
								path.push(new CachedField(field, CachedFieldType.OBJECT_ARRAY));
								return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
							}
						} else if (item != null && !item.getClass().isEnum()) {
							visitTracker.mark(item);
							path.push(new CachedField(field, CachedFieldType.OBJECT_ARRAY));
							ResolvedValue<AbstractAdapter> result = findAdapterPath(item, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}
				if (value instanceof WeakReference && ((WeakReference<?>) value).get() instanceof AbstractAdapter &&
						((AbstractAdapter) ((WeakReference<?>) value).get()).getProviderName().equals(providerName)) {
					AbstractAdapter adapter = (AbstractAdapter) ((WeakReference<?>) value).get();
					path.push(new CachedField(field, CachedFieldType.WEAKREFERENCE));
					return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
				}
				if (value instanceof AtomicReference && ((AtomicReference<?>) value).get() instanceof AbstractAdapter &&
						((AbstractAdapter) ((AtomicReference<?>) value).get()).getProviderName().equals(providerName)) {
					AbstractAdapter adapter = (AbstractAdapter) ((AtomicReference<?>) value).get();
					path.push(new CachedField(field, CachedFieldType.ATOMICREFERENCE));
					return new ResolvedValue<>(adapter, currentPath + "." + field.getName(), value, recursionLevel);
				}
				visitTracker.mark(value);
				path.push(new CachedField(field, CachedFieldType.REGULAR));
				ResolvedValue<AbstractAdapter> result = findAdapterPath(value, visitTracker, exemptClasses, path, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false, providerName);
				if (result != null) {
					return result;
				}

			} catch (Throwable e) {
				// A failure on one field is printed and the next field is tried.
				e.printStackTrace();
			}
		}
		path.pop();
		return null;
	}

	/**
	 * Recursively searches the object graph for an object that declares a field with the given name.
	 *
	 * @param fieldName        field name to search for
	 * @param obj              root object
	 * @param visitTracker     visited class tracker
	 * @param exemptClasses    classes searched even when already visited
	 * @param currentPath      current recursion path
	 * @param maxDepth         maximum search depth
	 * @param recursionLevel   current recursion depth
	 * @param isChecked        whether visited status is ignored
	 * @return resolved value holding the declaring object, or null
	 */
	public static ResolvedValue<Object> findByNamePath(String fieldName, Object obj, VisitTracker<Class<?>> visitTracker, HashSet<Class<?>> exemptClasses, String currentPath, int maxDepth, int recursionLevel, boolean isChecked) {

		if (recursionLevel > maxDepth) {
			visitTracker.remove(obj.getClass());
			return null;
		}

		// Skip objects from the SDK's own packages
		if (obj.getClass().getPackage() != null && (obj.getClass().getPackage().getName().startsWith("com.appharbr") || obj.getClass().getPackage().getName().startsWith("p.haeg.w"))) {
			return null; // Stop traversal or skip processing
		}

		Field[] fields = ReflectionUtils.getFields(obj, false, ReflectionUtils.getFieldFilter(recursionLevel));

		if (fields.length < 1) {
			return null;
		}

		for (Field field : fields) {
			Object value = ReflectionUtils.getFieldValue(obj, field);

			// A field holding null never matches, because this check comes before the name test.
			if (value == null) {
				continue;
			}

			try {
				// The name test comes before the visited check, so a match among obj's own fields
				// is found even when its value's class was seen before. The declaring object is
				// returned, not the field value. Example: a root with a non-null field mAdapter
				// searched for "mAdapter" yields the root with path ".mAdapter".
				if (fieldName.equals(field.getName())) {
					return new ResolvedValue<>(obj, currentPath + "." + field.getName(), obj, recursionLevel);
				}

				if (!isChecked && visitTracker.isVisited(value.getClass()) && !exemptClasses.contains(value.getClass())) {
					continue;
				}

				if (ReflectionUtils.isIgnored(value)) {
					continue;
				}

				if (value instanceof Proxy) {
					ResolvedValue<Object> handlerResult = findByNamePath(fieldName, Proxy.getInvocationHandler(value), visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
					if (handlerResult != null) {
						return handlerResult;
					}
					continue;
				}

				// Unlike findPath, elements are not screened by ValueFilter here.
				if (value instanceof Collection) {
					if (((Collection<?>) value).isEmpty()) {
						continue;
					}

					for (Object item : (Collection<?>) value) {
						if (item != null) {
							if (item.equals(obj)) {
								continue;
							}
							visitTracker.mark(item.getClass());
							ResolvedValue<Object> result = findByNamePath(fieldName, item, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}

				if (value instanceof Map) {
					try {
						for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
							if (entry.getKey() != null) {
								// A key equal to obj skips the whole entry, value included. A null
								// key also leaves its value unsearched.
								if (entry.getKey().equals(obj)) {
									continue;
								}
								visitTracker.mark(entry.getKey().getClass());
								ResolvedValue<Object> keyResult = findByNamePath(fieldName, entry.getKey(), visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
								if (keyResult != null) {
									return keyResult;
								}
								if (entry.getValue() != null && !entry.getValue().equals(obj)) {
									visitTracker.mark(entry.getValue().getClass());
									ResolvedValue<Object> valueResult = findByNamePath(fieldName, entry.getValue(), visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
									if (valueResult != null) {
										return valueResult;
									}
								}
							}
						}
						continue;
					} catch (ConcurrentModificationException e) {
						ErrorLogger.log(e);
					}
				}

				if (value instanceof Object[]) {
					if (((Object[]) value).length < 1) {
						continue;
					}
					for (Object item : (Object[]) value) {
						// Array elements are screened only for null and equality with obj here.
						if (item != null && !item.equals(obj)) {
							visitTracker.mark(item.getClass());
							ResolvedValue<Object> result = findByNamePath(fieldName, item, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
							if (result != null) {
								return result;
							}
						}
					}
					continue;
				}

				visitTracker.mark(value.getClass());
				ResolvedValue<Object> result = findByNamePath(fieldName, value, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
				if (result != null) {
					return result;
				}

			} catch (Throwable e) {
				ErrorLogger.log(e);
			}
		}
		return null;
	}

	/**
	 * Intentionally does nothing.
	 */
	public static void init() {
	}

	/**
	 * Asynchronous version of the {@link #findInstance(Class, Object, Integer)} method.
	 *
	 * @param clazz     This is where we search for the instances in the object graph.
	 * @param startFrom The object to start the search from.
	 * @param depth     To limit the recursion depth.
	 * @param callback  Callback to deliver the result back to the caller.
	 * @param <T>       This is our return type. For example, when you set the View class, then it will return the View class.
	 */
	public static <T> void findInstanceAsync(Class<T> clazz, Object startFrom, Integer depth, ResultCallback<T> callback) {
		// The search runs inside the task, and its result reaches the caller only through the
		// callback.
		SearchTask<T> task = new SearchTask<>(() -> ObjectSearch.findInstance(clazz, startFrom, depth));
		TaskExecutor.getInstance().execute(task, callback);
	}
	/**
	 * Asynchronous version of the {@link #findInstanceCached(AdObjectType, Class, Object, Integer)} method.
	 *
	 * @param baseType  identifier for base type
	 * @param clazz     class of the desired instance
	 * @param startFrom object to start search from
	 * @param depth     maximum recursion depth
	 * @param callback  Callback to deliver the result back to the caller.
	 * @param <T>       the expected type
	 */
	public static <T> void findInstanceCachedAsync(AdObjectType baseType, Class<T> clazz, Object startFrom, Integer depth, ResultCallback<T> callback) {
		// Same cache rules as findInstanceCached; the result reaches the caller only through the
		// callback.
		SearchTask<T> task = new SearchTask<>(() -> ObjectSearch.findInstanceCached(baseType, clazz, startFrom, depth));
		TaskExecutor.getInstance().execute(task, callback);
	}


	/**
	 * Finds the first object in the graph that has a public method with the specified name.
	 *
	 * @param methodName The method name to search for
	 * @param startFrom  The object to start with
	 * @param maxDepth   The maximum recursion depth (default: 50 if null)
	 * @return The object having the method, or null
	 */

	public static Object findByMethodName(String methodName, Object startFrom, Integer maxDepth) {
		if (startFrom == null) {
			return null;
		}

		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Starts at level 0 with a fresh class tracker and no exempt classes.
		ResolvedValue<Object> resolvedValue = findByMethodPath(methodName, startFrom, visitTracker, new HashSet<>(), "", maxDepth != null ? maxDepth : 50, 0,
				false);
		visitTracker.reset();

		if (resolvedValue != null) {
			return resolvedValue.getValue();
		}
		return null;
	}

	/**
	 * Default method for finding an instance, using cache optimization.
	 *
	 * @param baseType  identifier for base type
	 * @param clazz     target class type
	 * @param startFrom object to start search from
	 * @param depth     maximum recursion depth
	 * @param <T>       expected type
	 * @return resolved instance or null
	 */
	public static <T> T findInstanceCachedDefault(AdObjectType baseType, Class<T> clazz, Object startFrom, Integer depth) {
		// Values of an already visited class are not searched again, even on the first level.
		return findInstanceCachedChecked(baseType, clazz, startFrom, depth, false);
	}

	/**
	 * Recursively searches the object graph for an object with a public method of the given name.
	 *
	 * @param methodName       method name to search for
	 * @param obj              root object
	 * @param visitTracker     visited class tracker
	 * @param exemptClasses    classes searched even when already visited
	 * @param currentPath      current recursion path
	 * @param maxDepth         maximum search depth
	 * @param recursionLevel   current recursion depth
	 * @param isChecked        whether visited status is ignored
	 * @return resolved value or null
	 */
	public static ResolvedValue<Object> findByMethodPath(String methodName, Object obj, VisitTracker<Class<?>> visitTracker, HashSet<Class<?>> exemptClasses, String currentPath, int maxDepth, int recursionLevel, boolean isChecked) {

		if (recursionLevel > maxDepth) {
			visitTracker.remove(obj.getClass());
			return null;
		}

		// Skip objects from the SDK's own packages
		if (obj.getClass().getPackage() != null && (obj.getClass().getPackage().getName().startsWith("com.appharbr") || obj.getClass().getPackage().getName().startsWith("p.haeg.w"))) {
			return null; // Stop traversal or skip processing
		}

		try {
			// getMethods lists public methods, including inherited ones, so a name declared on
			// Object such as toString matches the starting object itself. The path of a match is
			// the route to obj and has no method part.
			Method[] methods = obj.getClass().getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					return new ResolvedValue<>(obj, currentPath, obj, recursionLevel);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		Field[] fields = ReflectionUtils.getFields(obj, false, ReflectionUtils.getFieldFilter(recursionLevel));

		if (fields.length < 1) {
			return null;
		}

		for (Field field : fields) {
			Object value = ReflectionUtils.getFieldValue(obj, field);

			if (value == null) {
				continue;
			}

			try {
				if (!isChecked && visitTracker.isVisited(value.getClass()) && !exemptClasses.contains(value.getClass())) {
					continue;
				}

				if (ReflectionUtils.isIgnored(value)) {
					continue;
				}

				// For a proxy, only its invocation handler is searched. After a miss, control goes
				// to the end of the loop body.
				if (value instanceof Proxy) {
					Object invocationHandler = Proxy.getInvocationHandler(value);
					ResolvedValue<Object> handlerResult = findByMethodPath(methodName, invocationHandler, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
					if (handlerResult != null) {
						return handlerResult;
					}
				} else {
					if (value instanceof Collection) {
						if (((Collection<?>) value).isEmpty()) {
							continue;
						}

						for (Object item : (Collection<?>) value) {
							if (item != null) {
								if (item.equals(obj)) {
									continue;
								}
								visitTracker.mark(item.getClass());
								ResolvedValue<Object> result = findByMethodPath(methodName, item, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
								if (result != null) {
									return result;
								}
							}
						}
						continue;
					}
					if (value instanceof Map) {
						try {
							for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
								if (entry.getKey() != null) {
									// A key equal to obj skips the whole entry, value included.
									if (entry.getKey().equals(obj)) {
										continue;
									}
									visitTracker.mark(entry.getKey().getClass());
									ResolvedValue<Object> keyResult = findByMethodPath(methodName, entry.getKey(), visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
									if (keyResult != null) {
										return keyResult;
									}
									if (entry.getValue() != null) {
										// A value equal to obj skips to the next entry after its
										// key has been searched.
										if (entry.getValue().equals(obj)) {
											continue;
										}
										visitTracker.mark(entry.getValue().getClass());
										ResolvedValue<Object> valueResult = findByMethodPath(methodName, entry.getValue(), visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
										if (valueResult != null) {
											return valueResult;
										}
									}
								}
							}
							continue;
						} catch (ConcurrentModificationException e) {
							ErrorLogger.log(e);
						}
					}
					if (value instanceof Object[]) {
						if (((Object[]) value).length < 1) {
							continue;
						}
						for (Object item : (Object[]) value) {
							if (item != null) {
								if (item.equals(obj)) {
									continue;
								}
								visitTracker.mark(item.getClass());
								ResolvedValue<Object> result = findByMethodPath(methodName, item, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
								if (result != null) {
									return result;
								}
							}
						}
						continue;
					}
					visitTracker.mark(value.getClass());
					ResolvedValue<Object> result = findByMethodPath(methodName, value, visitTracker, exemptClasses, currentPath + "." + field.getName(), maxDepth, recursionLevel + 1, false);
					if (result != null) {
						return result;
					}
				}

			} catch (Throwable e) {
				ErrorLogger.log(e);
			}
		}
		return null;
	}

	/**
	 * A root that is itself an instance of clazz is not returned directly; findPath inspects its
	 * fields instead. The live search always runs, and on success its path is stored under
	 * baseType. The returned value carries the path string, owner and depth of the match.
	 */
	public static <T> ResolvedValue<T> findInstanceAndStore(AdObjectType baseType, Class<T> clazz, Object startFrom, Integer maxDepth) {
		if (startFrom == null) return null;

		VisitTracker<Class<?>> visitTracker = new VisitTracker<>(2000);

		// Cache lookup; the value built from a hit is not returned
		if (cache.contains(baseType)) {
			CacheLookupResult<T> cached = CacheLookup.lookup(baseType, clazz, startFrom, cache, null, false);
			if (cached.isFound()) {
				new ResolvedValue<>(
						cached.getValue(),
						"",
						cached.getOwner(),
						cache.getPaths(baseType).size()
				);
			}
		}

		// Full resolution
		FieldPathStack<CachedField> newPath = new FieldPathStack<>();
		ResolvedValue<T> result = findPath(clazz, startFrom, visitTracker, new HashSet<>(), newPath, "", maxDepth, 0, false);
		visitTracker.reset();

		if (result != null) {
			cache.store(baseType, newPath);
		}

		return result;
	}

}
