/*
 * Exercises ObjectSearch, a reflective walk from a root object through fields and the contents of
 * holders. It looks for instances of a class, for objects declaring a named field or method, or
 * for adapters with a given provider name. The top-level classes are small shapes for the walk:
 * one- and two-field wrappers, an InvocationHandler for proxies, a class with a method, a named
 * adapter, and a list that counts reads of its size. Robolectric runs the tests so that real
 * Android views can be searched. Cached searches store a path per AdObjectType key and replay it
 * on later roots, so the order of calls in that test matters.
 */
package p.haeg.search

import android.widget.FrameLayout
import android.widget.TextView
import com.ironsource.mediationsdk.AbstractAdapter
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class Target
class Root(val child: Any?)
class Holder(val listener: Any?)
class Pair2(val first: Any?, val second: Any?)
/**
 * The target sits in a field of the handler, so a proxy built on it reaches the target only
 * through its invocation handler.
 */
class Handler(val target: Target) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? = null
}
class Clickable { fun click() {} }
class TestAdapter(name: String) : AbstractAdapter(name)
class CountingList : java.util.AbstractList<Any?>() {
    var reads = 0
    /**
     * Size is always 0, and each read increments reads, so reads counts how often a search looked
     * into this list.
     */
    override val size: Int get() = 0.also { reads++ }
    override fun get(index: Int): Any? = null
}

@RunWith(RobolectricTestRunner::class)
class ObjectSearchTest {

    @Test
    fun findInstanceReachesTargetThroughEveryKindOfHolder() {
        val t = Target()
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Runnable::class.java), Handler(t))
        // Each root reaches t through a different holder. These are a plain field, a list, a map
        // key, a map value, an array, weak and atomic references, and a proxy's handler, all
        // within depth 3.
        listOf(
            Root(Holder(t)), Root(listOf(t)), Root(mapOf(t to 1)), Root(mapOf("k" to t)), Root(arrayOf<Any>(t)),
            Root(WeakReference(t)), Root(AtomicReference(t)), Root(proxy)
        ).forEach { assertSame(t, ObjectSearch.findInstance(Target::class.java, it, 3)) }

        val view = TextView(RuntimeEnvironment.getApplication())
        val frame = FrameLayout(RuntimeEnvironment.getApplication()).apply { addView(view) }
        // The view is reached as a child added to the FrameLayout.
        assertSame(view, ObjectSearch.findInstance(TextView::class.java, Root(frame), 3))
    }

    @Test
    fun depthLimitAndVisitedClassesBoundTheSearch() {
        val t = Target()
        // t sits at Root.child.listener. Depth 0 misses it, and depth 1 already reaches it.
        assertNull(ObjectSearch.findInstance(Target::class.java, Root(Holder(t)), 0))
        assertSame(t, ObjectSearch.findInstance(Target::class.java, Root(Holder(t)), 1))
        // The second Holder's class was entered already through the first.
        val twoHolders = Pair2(Holder(null), Holder(t))
        // By default the null in the first Holder ends the search for the Holder class. The extra
        // true argument lets the walk go on into the second Holder and find t.
        assertNull(ObjectSearch.findInstance(Target::class.java, twoHolders, 3))
        assertSame(t, ObjectSearch.findInstance(Target::class.java, twoHolders, 3, true))
    }

    @Test
    fun cachedSearchesReplayTheStoredPathOnAnotherRoot() {
        val key = AdObjectType.YANDEX_INTERSTITIAL_OBJECT
        // The stored path is the dot-separated chain of field names from the root to the found
        // object, here second then listener.
        val stored = ObjectSearch.findInstanceAndStore(key, Target::class.java, Pair2(null, Holder(Target())), 5)
        assertEquals(".second.listener", stored.path)

        val onPath = Target()
        val liveFirst = Target()
        val twoRoutes = Pair2(Holder(liveFirst), Holder(onPath))
        // Replaying the stored path on twoRoutes yields onPath, although a live walk reaches
        // liveFirst, as the default search below shows.
        assertSame(onPath, ObjectSearch.findInstanceCached(key, Target::class.java, twoRoutes, 5))
        // Exclusions apply only to the live search, not to a cache hit.
        val excluded = arrayOf<Class<*>>(Holder::class.java)
        assertSame(onPath, ObjectSearch.findInstanceCachedExcluding(key, Target::class.java, twoRoutes, excluded, 5))
        // Under the default key the live search runs, and with Holder excluded it finds no Target.
        assertNull(ObjectSearch.findInstanceCachedExcluding(AdObjectType.getDefault(), Target::class.java, twoRoutes, excluded, 5))

        // The checked search does no live search while a path is stored; the plain one does, and
        // stores the new path.
        val otherShape = Pair2(Holder(liveFirst), null)
        // The stored path dead-ends at the null second field, so the checked search returns null.
        assertNull(ObjectSearch.findInstanceCachedChecked(key, Target::class.java, otherShape, 5, false))
        // The plain cached search falls back to a live walk, which finds liveFirst in the first
        // Holder.
        assertSame(liveFirst, ObjectSearch.findInstanceCached(key, Target::class.java, otherShape, 5))
        assertSame(liveFirst, ObjectSearch.findInstanceCachedDefault(key, Target::class.java, twoRoutes, 5))
    }

    @Test
    fun findAllSkipsCollectionsOverThirtyElementsAndEntersEachObjectOnce() {
        val a = Target()
        val b = Target()
        // The 31-element list is skipped as a whole, so only a and b are found. Duplicates
        // collapse because findAll returns a set.
        val found = ObjectSearch.findAll(Target::class.java, Pair2(listOf(a, b), List(31) { Target() }), 3)
        assertEquals(setOf(a, b), found)
        // Each node is reached by two fields; the shared list is read as often as through one route.
        val once = CountingList().also { ObjectSearch.findAll(Target::class.java, Holder(it), 15) }.reads
        val shared = CountingList()
        var node: Any = Holder(shared)
        // Ten rounds of Pair2(node, node) give 2^10 = 1024 routes to the one Holder. Equal read
        // counts show the walk enters each object once, not once per route.
        repeat(10) { node = Pair2(node, node) }
        ObjectSearch.findAll(Target::class.java, node, 15)
        assertEquals(once, shared.reads)
    }

    @Test
    fun findAdapterMatchesTheProviderName() {
        val wanted = TestAdapter("Wanted")
        // Only the adapter whose providerName equals Wanted is returned, in a result whose value
        // holds it, even though it sits in a nested list after two others.
        assertSame(wanted, ObjectSearch.findAdapter(Pair2(TestAdapter("Other"), Root(listOf(TestAdapter("Else"), wanted))), "Wanted", 3).value)
        // When no provider name matches, the result is null.
        assertNull(ObjectSearch.findAdapter(Root(TestAdapter("Other")), "Wanted", 3))
    }

    @Test
    fun findByNameGivesTheObjectThatDeclaresTheFieldOrMethod() {
        val holder = Holder(Target())
        // The search returns the holder that declares listener, not the field's value.
        assertSame(holder, ObjectSearch.findByFieldName("listener", Root(listOf(holder)), 3))
        val clickable = Clickable()
        assertSame(clickable, ObjectSearch.findByMethodName("click", Root(Holder(clickable)), 3))
        assertNull(ObjectSearch.findByMethodName("missing", Root(Holder(clickable)), 3))
    }

    @Test
    fun asyncSearchesAnswerThroughTheCallbackOffTheCallersThread() {
        val t = Target()
        val results = mutableListOf<Any?>()
        val threads = mutableListOf<Thread>()
        val done = CountDownLatch(2)
        // The callback records each result and the thread it ran on, then counts down the latch.
        // The lock guards the lists because the two searches may answer from different threads.
        val callback = ResultCallback<Target> { synchronized(results) { results += it; threads += Thread.currentThread() }; done.countDown() }
        ObjectSearch.findInstanceAsync(Target::class.java, Root(Holder(t)), 3, callback)
        ObjectSearch.findInstanceCachedAsync(AdObjectType.getDefault(), Target::class.java, Root(Holder(t)), 3, callback)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf<Any?>(t, t), results)
        // Every callback ran on a thread other than the test's own.
        threads.forEach { assertNotSame(Thread.currentThread(), it) }
    }
}
