package app.lorlaro.mail

// desktop has no bundled assets to serve: every lookup yields nothing
internal object NoAsset : (String) -> Nothing? {
    /**
     * Null for every path.
     */
    override fun invoke(it: String): Nothing? = null
}
