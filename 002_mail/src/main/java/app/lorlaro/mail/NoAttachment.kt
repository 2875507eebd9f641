package app.lorlaro.mail

// no conversion to an attachment on desktop: always yields nothing
internal object NoAttachment : (Any) -> Nothing? {
    /**
     * Null for every input.
     */
    override fun invoke(it: Any): Nothing? = null
}
