// Stand-in for fragment-ktx's FragmentManager.commitNow (fragment-ktx needs activity-ktx, which is not served).
package androidx.fragment.app

inline fun FragmentManager.commitNow(allowStateLoss: Boolean = false, body: FragmentTransaction.() -> Unit) {
    val transaction = beginTransaction()
    transaction.body()
    if (allowStateLoss) transaction.commitNowAllowingStateLoss() else transaction.commitNow()
}
