package mg.dot.pelvoro

/**
 * Data structure to hold the result of validation, indicating if the input is valid
 * and providing an error message if it is not.
 */
data class ValidNoteResult(
    val isValid: Boolean,
    val message: String
)
