package mg.dot.pelvoro

/**
 * Lets transformMusicalInput be passed wherever a (String) -> String function is expected.
 */
internal object TransformMusicalInputRefA : (String) -> String {
    override fun invoke(input: String): String {
        return transformMusicalInput(input)
    }
}
