package mg.dot.pelvoro

/**
 * Same delegation as TransformMusicalInputRefA; results always match transformMusicalInput for
 * identical input.
 */
internal object TransformMusicalInputRefB : (String) -> String {
    override fun invoke(input: String): String {
        return transformMusicalInput(input)
    }
}
