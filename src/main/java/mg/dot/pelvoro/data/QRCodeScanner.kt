package mg.dot.pelvoro.data

fun openQRCodeScanner(onResult: (String) -> Unit) {
}
