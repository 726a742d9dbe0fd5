package mg.dot.pelvoro.musicXML

import java.io.File
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.Source
import javax.xml.transform.TransformerFactory
import javax.xml.transform.sax.SAXSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.xml.sax.InputSource

/**
 * Creates a temporary file with a fixed name in the system's temporary directory.
 * If the file already exists, it is deleted and created again.
 *
 * @param filename The desired fixed filename (e.g., "output.xml").
 * @return The File object pointing to the newly created temporary file.
 */
fun createTempFileWithFixedName(filename: String): File {
    val tempDir = System.getProperty("java.io.tmpdir")
    val tempFile = File(tempDir, filename)

    // Ensure the file exists, overwriting if it's already there
    if (tempFile.exists()) {
        // The delete result is not checked, so a file that cannot be removed is simply reused by
        // the next step.
        tempFile.delete()
    }
    tempFile.createNewFile()
    return tempFile
}

/**
 * Performs an XSLT transformation on XML content and returns the result.
 * Unless the output filename is empty, the transformed content is also saved to a temporary file with that name.
 *
 * @param xmlInputContent The XML content to transform
 * @param xsltContent The XSLT stylesheet content used to change the structure of the XML
 * @param outputFilename The desired name for the output temporary file (e.g., "transformed_output.xml")
 * @return The String content of the transformed XML.
 */
fun performXsltTransformation(
    xmlInputContent: String,
    xsltContent: String,
    outputFilename: String = "working.music.xml"
): String {
    // The file is created or emptied before the transformation runs, even when the name is empty
    // or the transformation later fails.
    val xmlOutputFile = createTempFileWithFixedName(outputFilename)

    try {
        // 1. Get Transformer Factory instance
        val factory = TransformerFactory.newInstance()

        // 2. Load the XML input as a SAXSource from String, without loading external DTDs or entities
        val parserFactory = SAXParserFactory.newInstance()
        // Namespace awareness is needed so the stylesheet's namespaced match patterns find the
        // MusicXML elements.
        parserFactory.isNamespaceAware = true
        // External entities and DTDs are not loaded, so input content cannot make the parser fetch
        // outside files or URLs.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val xmlReader = parserFactory.newSAXParser().xmlReader
        val xmlSource: Source = SAXSource(xmlReader, InputSource(StringReader(xmlInputContent)))

        // 3. Load the XSLT stylesheet as a Source from String
        val xsltSource: Source = StreamSource(StringReader(xsltContent))

        // 4. Set up the output stream (will be a StringWriter)
        val resultWriter = StringWriter()
        val streamResult = StreamResult(resultWriter)

        // 5. Create a Transformer object using the XSLT stylesheet
        val transformer = factory.newTransformer(xsltSource)

        // 6. Perform the transformation
        transformer.transform(xmlSource, streamResult)

        val transformedContent = resultWriter.toString()

        println("Transformation XSLT successful. Transformed content returned as String.")
        // An empty name skips the write, yet the temp file was still created above.
        if (outputFilename != "") {
            xmlOutputFile.writeText(transformedContent)
            println("Also saved to temporary file: ${xmlOutputFile.absolutePath}")
        }
        return transformedContent

    } catch (e: Exception) {
        System.err.println("Error during XSLT transformation: ${e.message}")
        e.printStackTrace() // Print full stack trace for debugging
        // The error is logged and re-thrown, so callers still receive the failure.
        throw e // Re-throw the exception
    }
}
