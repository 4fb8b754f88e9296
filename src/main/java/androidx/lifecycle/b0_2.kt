package androidx.lifecycle

import android.os.Bundle
import o0.b_2

internal class b0_2 (savedStateRegistry: b_2, owner: androidx.fragment.app.j_2) : b_2.b_3 {
    private val a: b_2 = savedStateRegistry
    /**
     * Built lazily on first use.
     */
    private val d: c0_2 by lazy(a0_2(owner))

    private var c: Bundle? = null
    private var b: Boolean = false

    override fun a(): Bundle {
        val bundle: Bundle = Bundle()
        this.c?.let(bundle::putAll)
        d.c.forEach { (key, value) ->
            val childBundle: Bundle = value.e.a()
            // Only a bundle equal to Bundle.EMPTY is skipped; other child bundles are stored under
            // their key.
            if (childBundle != Bundle.EMPTY)
                bundle.putBundle(key, childBundle)
        }
        this.b = false
        return bundle
    }
}
