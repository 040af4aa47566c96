/*
 * Resolves a caller-supplied path to its canonical file and rejects it unless it is a readable
 * regular file sitting directly inside the cache's diagnostic_exports directory.
 */
package com.taltanex.UMUTFILIM

import java.io.File

object DiagnosticExportSource {
    fun resolve(cacheDirectory: File, path: String?): File {
        require(!path.isNullOrBlank()) { "A diagnostic snapshot path is required" }
        val exportDirectory = File(cacheDirectory, "diagnostic_exports").canonicalFile
        val source = File(path).canonicalFile
        require(source.parentFile == exportDirectory && source.isFile && source.canRead()) {
            "The diagnostic snapshot is unavailable or outside the export directory"
        }
        return source
    }
}
