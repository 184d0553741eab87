package com.calbevex.iplan.feature.account

// Default content type for list items: every item maps to null.
private object NullItemKey : (Any) -> Nothing? {
    /**
     * Ignores its argument; every item, of any type, shares one content type.
     */
    override fun invoke(`object`: Any): Nothing? = null
}
