/*
 * Packs one file or a whole directory tree into a zip archive, and extracts an archive into a
 * folder; both report success as a Boolean and log the exception instead of throwing it. zip
 * writes a directory entry for the source folder and then recurses through zipSubFolder, naming
 * each entry by its path relative to the source's parent, so the archive keeps the top folder's
 * name. A plain file becomes a single entry named by its last path segment. unzip creates the
 * target folder, checks that each entry resolves inside it, and streams every file entry out in
 * BUFFER_SIZE chunks.
 */
package guru.core.analytics.utils

import guru.core.analytics.ext.closeQuietly
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtils {
    /**
     * Used both as the read-chunk length and as the internal size of the buffered streams.
     */
    private const val BUFFER_SIZE = 8192

    /**
     * Compress file or folder
     *
     * @param sourcePath src file or folder path
     * @param destFile dest zip file path
     * @return compress success
     */
    fun zip(
        sourcePath: String,
        destFile: String
    ): Boolean {
        val srcFile = File(sourcePath)
        var zos: ZipOutputStream? = null
        var bis: BufferedInputStream? = null
        try {
            zos =
                ZipOutputStream(
                    BufferedOutputStream(
                        FileOutputStream(
                            destFile
                        )
                    )
                )
            if (srcFile.isDirectory) {
                // The root entry is named after the last segment of the absolute path, and the
                // trailing "/" marks it as a directory entry.
                zos.putNextEntry(
                    ZipEntry(
                        getLastPathComponent(
                            srcFile.absolutePath
                        ) + "/"
                    )
                )
                // The index skips the parent path and its separator: for /data/logs the parent
                // /data has length 5, so 6 turns /data/logs/a.txt into "logs/a.txt"; a path with
                // no parent makes the !! throw, and the catch below turns that into false.
                zipSubFolder(
                    zos,
                    srcFile,
                    srcFile.parent!!.length + 1
                )
            } else {
                val buffer = ByteArray(BUFFER_SIZE)
                bis =
                    BufferedInputStream(
                        FileInputStream(
                            sourcePath
                        ),
                        BUFFER_SIZE
                    )
                zos.putNextEntry(
                    ZipEntry(
                        getLastPathComponent(
                            sourcePath
                        )
                    )
                )
                var size: Int
                // Only the number of bytes actually read is written, so a short last chunk is not
                // padded with stale buffer contents.
                while ((bis.read(
                        buffer, 0,
                        BUFFER_SIZE
                    ).also { size = it })
                    != -1) {
                    zos.write(
                        buffer,
                        0,
                        size
                    )
                }
            }
            zos.flush()
        } catch (e: Exception) {
            Timber.e(e, "Zip exception")
            return false
        } finally {
            bis?.closeQuietly()
            zos?.closeQuietly()
        }
        return true
    }

    /**
     * Compress sub folder and recursive judgment of sub folders
     *
     * @param out output stream
     * @param srcFiles source folder
     * @param folderStartIndex length of the base path prefix stripped from entry names
     */
    private fun zipSubFolder(
        out: ZipOutputStream,
        srcFiles: File,
        folderStartIndex: Int
    ) {
        // listFiles returns null when the folder can't be listed, which is treated as empty, so
        // only the folder's own entry is written.
        val fileList = srcFiles.listFiles() ?: arrayOf()
        for (childFile in fileList) {
            if (childFile.isDirectory) {
                // Each subfolder gets its own entry, so empty folders survive in the archive; the
                // same folderStartIndex is passed down, so every name stays relative to one base.
                out.putNextEntry(
                    ZipEntry(
                        childFile.path.substring(folderStartIndex) + "/"
                    )
                )
                zipSubFolder(
                    out,
                    childFile,
                    folderStartIndex
                )
            } else {
                val buffer = ByteArray(BUFFER_SIZE)
                var fis: FileInputStream? = null
                var bis: BufferedInputStream? = null
                try {
                    fis = FileInputStream(
                        childFile.path
                    )
                    bis =
                        BufferedInputStream(
                            fis,
                            BUFFER_SIZE
                        )
                    out.putNextEntry(
                        ZipEntry(
                            childFile.path.substring(folderStartIndex)
                        )
                    )
                    var size: Int
                    while ((bis.read(
                            buffer, 0,
                            BUFFER_SIZE
                        ).also { size = it })
                        != -1) {
                        out.write(
                            buffer,
                            0,
                            size
                        )
                    }
                    out.flush()
                } finally {
                    // Both streams are closed even if reading or writing fails, and the failure
                    // still reaches the caller.
                    fis.closeQuietly()
                    bis.closeQuietly()
                }
            }
        }
    }

    /**
     * Get the last index of path list string
     *
     * @param filePath file path
     * @return the last index of path component
     */
    private fun getLastPathComponent(filePath: String): String {
        // Splits on "/" only: "/data/logs" gives ["", "data", "logs"] and returns "logs", while a
        // path ending in "/" returns an empty name.
        val segments = filePath.split("/")
        return if (segments.isEmpty()) {
            ""
        } else segments[segments.size - 1]
    }

    /**
     * Uncompress zip file
     *
     * @param zipFile extract zip file
     * @param destPath target folder
     * @return extract success
     */
    fun unzip(
        zipFile: String,
        destPath: String
    ): Boolean {
        // The trailing slash lets outPath + ze.name form a path inside the target folder.
        val outPath = if (destPath.endsWith("/")) destPath else "$destPath/"
        var zins: ZipInputStream? = null
        val dirFile = File(outPath)
        if (!dirFile.isDirectory) {
            // The result of mkdirs is not checked; if it fails, the error shows up later when a
            // file can't be opened.
            dirFile.mkdirs()
        }
        try {
            zins =
                ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(
                            zipFile
                        ),
                        BUFFER_SIZE
                    )
                )
            // Computed once so each entry's resolved path can be compared against it.
            val destCanonicalPath = dirFile.canonicalPath
            while (true) {
                val ze = zins.nextEntry ?: break
                val file = File(outPath + ze.name)
                // Reject entries that would resolve outside the target folder
                val entryCanonicalPath = file.canonicalPath
                // The separator is appended so that a sibling such as /dest2/x doesn't pass the
                // prefix check for /dest; an entry "../x" resolves outside and aborts the whole
                // extraction.
                if (entryCanonicalPath != destCanonicalPath &&
                    !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)
                ) {
                    throw IOException("Zip entry outside of target folder: ${ze.name}")
                }
                if (ze.isDirectory) {
                    if (!file.isDirectory) {
                        file.mkdirs()
                    }
                } else {
                    // Entries may name files without a preceding directory entry, so missing
                    // parent folders are created here.
                    val parentDir = file.parentFile
                    if (parentDir != null && !parentDir.isDirectory) {
                        parentDir.mkdirs()
                    }
                    // false means an existing file at this path is overwritten, not appended to.
                    val bos = BufferedOutputStream(
                        FileOutputStream(
                            file, false
                        ), BUFFER_SIZE
                    )
                    try {
                        val buffer = ByteArray(BUFFER_SIZE)
                        var size: Int
                        while ((zins.read(
                                buffer, 0,
                                buffer.size
                            ).also { size = it })
                            != -1) {
                            bos.write(
                                buffer, 0,
                                size
                            )
                        }
                        bos.flush()
                        zins.closeEntry()
                    } finally {
                        bos.closeQuietly()
                    }
                }
            }
        } catch (e: IOException) {
            Timber.e(e, "Unzip exception")
            return false
        } finally {
            zins.closeQuietly()
        }
        return true
    }
}
