package androidx.lifecycle

internal object z_2 : (m0.a_2) -> c0_2 {
    /**
     * Each call returns a new c0_2; the extras are ignored.
     */
    override fun invoke(extras: m0.a_2): c0_2 = c0_2()
}
