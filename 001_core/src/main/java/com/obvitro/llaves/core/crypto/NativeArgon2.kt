/*
 * Finds and binds a native libargon2 once, when the object is first used, and offers a one-shot
 * hash that returns null whenever the native path cannot be used. The private field initialisers
 * run in order. First loadedSource is set to null. Then lib runs loadLib, which tries the property
 * path, then the extracted jar resource, then system names, and records in loadedSource which one
 * succeeded. The available and source properties only read those two fields afterwards. The hash
 * function turns down parameters the C entry point cannot take and zeroes its buffer on any
 * non-zero return code.
 */
package com.obvitro.llaves.core.crypto

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.Locale

/**
 * The reference Argon2 (`libargon2`) over JNA.
 *
 * A library named by [UNPACKED_PROPERTY] is tried first; then the copy bundled in
 * the jar for Linux, macOS, and Windows on `x86-64` and `aarch64`; then a system
 * install. Failing all three, [available] is `false` and [hash] yields `null`,
 * so callers use Bouncy Castle instead.
 */
object NativeArgon2 {

  /**
   * A JVM system property naming a built `argon2` library by absolute path. When
   * set it is used first, which is also how you select a differently-built library.
   */
  const val UNPACKED_PROPERTY = "llaves.argon2.library"

  /** The `libargon2` C entry point, as JNA binds it. */
  private interface Lib : Library {
    @Suppress("FunctionName", "LongParameterList")
    fun argon2_hash(
      tCost: Int,
      mCost: Int,
      parallelism: Int,
      pwd: ByteArray,
      pwdlen: NativeLong,
      salt: ByteArray,
      saltlen: NativeLong,
      hash: ByteArray,
      hashlen: NativeLong,
      encoded: Pointer?,
      encodedlen: NativeLong,
      type: Int,
      version: Int,
    ): Int
  }

  /**
   * Declared before lib so its null initialiser runs first; if it came after, it would overwrite
   * the value loadLib writes. It is volatile so a thread reading source sees what the initialising
   * thread recorded.
   */
  @Volatile private var loadedSource: String? = null

  /**
   * Evaluated once during object initialisation; a null here is final, so a library installed
   * later in the process is never picked up.
   */
  private val lib: Lib? = loadLib()

  val available: Boolean get() = lib != null

  /** Where the native Argon2 loaded from: `unpacked`, `bundled`, or `system:<name>`. */
  val source: String? get() = loadedSource

  /**
   * Each stage returns at its first success, so only one stage sets loadedSource, and the warning
   * prints only when every stage has failed.
   */
  private fun loadLib(): Lib? {
    loadUnpacked()?.let {
      loadedSource = "unpacked"
      return it
    }
    loadBundled()?.let {
      loadedSource = "bundled"
      return it
    }
    // On Linux these are bare names that JNA resolves through its search path, and on macOS they
    // are existing absolute files; any other platform gives no candidates and falls straight
    // through to the warning.
    for (candidate in systemCandidates()) {
      try {
        val lib = Native.load(candidate, Lib::class.java)
        loadedSource = "system:$candidate"
        return lib
      } catch (e: UnsatisfiedLinkError) {
        // try the next candidate
      }
    }
    warn("no native libargon2 for this platform; using the slower Bouncy Castle Argon2")
    return null
  }

  /** Common names the reference library installs as, per platform. */
  private fun systemCandidates(): List<String> {
    // A missing os.name becomes an empty string, which matches no branch and gives an empty list.
    val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
    return when {
      os.contains("linux") -> listOf("libargon2.so.1", "libargon2.so")
      os.contains("mac") || os.contains("darwin") ->
        listOf(
          "/opt/homebrew/lib/libargon2.1.dylib",
          "/usr/local/lib/libargon2.1.dylib",
          "/opt/local/lib/libargon2.1.dylib",
        )
          .filter { File(it).isFile } // only paths that exist
      else -> emptyList()
    }
  }

  /** A built library named by [UNPACKED_PROPERTY], as an absolute path to an existing file. */
  private fun loadUnpacked(): Lib? {
    // An unset or blank property skips this stage without a warning.
    val property = System.getProperty(UNPACKED_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
    val path = File(property)
    // A relative path, a missing file or a directory counts as absent, also without a warning.
    if (!path.isAbsolute || !path.isFile) return null
    return try {
      Native.load(path.path, Lib::class.java)
    } catch (e: UnsatisfiedLinkError) {
      null // treated as absent; the caller falls back and names the outcome
    }
  }

  /** Name shared by every extracted library file, so stale copies are recognisable. */
  private const val TEMP_PREFIX = "llaves-argon2"

  /** Age past which an extracted copy counts as stale. */
  private const val STALE_AFTER_MILLIS = 60 * 60 * 1000L // 1 hour

  /**
   * Extract the jar-bundled library for this platform to a temp file and load it.
   * Null when nothing is bundled for this platform, or it failed.
   */
  private fun loadBundled(): Lib? {
    // Both the platform lookup and the resource lookup can return null before any temp file is
    // made or any stale copy is swept.
    val resource = bundledResource() ?: return null
    val stream = NativeArgon2::class.java.getResourceAsStream(resource) ?: return null
    val suffix = resource.substringAfterLast('.')
    // Swept before extracting, so the new copy created just after is never old enough to match.
    removeStaleCopies(suffix)
    return try {
      // The stream closes via `use` on every path.
      @Suppress("LocalVariableMustBeClosed")
      stream.use { input ->
        val file = Files.createTempFile(TEMP_PREFIX, ".$suffix").toFile()
        file.deleteOnExit() // cleans up on a clean JVM exit; stale copies get swept next time
        FileOutputStream(file).use { input.copyTo(it) } // closes, but the file stays (JNA reads it)
        Native.load(file.absolutePath, Lib::class.java)
      }
    } catch (e: IOException) {
      // Temp dir not writable, disk full … degrades to "not bundled" rather than
      // failing to start.
      warn("could not extract the bundled libargon2 (${e.javaClass.simpleName}); trying the system copy")
      null
    } catch (e: UnsatisfiedLinkError) {
      warn("could not load the bundled libargon2 (${e.javaClass.simpleName}); trying the system copy")
      null
    }
  }

  /**
   * Deletes earlier extractions left in the temp directory: only files named with
   * [TEMP_PREFIX] and this suffix, and only once older than [STALE_AFTER_MILLIS].
   */
  private fun removeStaleCopies(suffix: String) {
    val dir = File(System.getProperty("java.io.tmpdir") ?: return)
    // Example: with the clock at 10,000,000 ms the cutoff is 6,400,000 ms, so a matching file last
    // modified at 6,399,999 ms is removed and one at 6,400,000 ms is kept.
    val cutoff = System.currentTimeMillis() - STALE_AFTER_MILLIS
    // listFiles returns null when the directory cannot be read, and orEmpty turns that into no
    // deletions.
    val stale =
      dir
        .listFiles { file ->
          file.name.startsWith(TEMP_PREFIX) &&
            file.name.endsWith(".$suffix") &&
            file.lastModified() < cutoff
        }
        .orEmpty()
    // The result of delete is not checked; a file that cannot be removed stays until a later
    // sweep.
    stale.forEach { it.delete() }
  }

  /** Writes the message to stderr. */
  private fun warn(message: String) {
    System.err.println("llaves: $message")
  }

  /** The classpath resource holding the reference library for this platform, if bundled. */
  private fun bundledResource(): String? {
    val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
    // Both spellings of each architecture map to one directory name, and any other architecture
    // returns null before the OS is examined.
    val arch =
      when ((System.getProperty("os.arch") ?: "").lowercase(Locale.ROOT)) {
        "x86_64",
        "amd64" -> "x86-64"
        "aarch64",
        "arm64" -> "aarch64"
        else -> return null
      }
    // Example: os.name "Linux" with os.arch "amd64" gives "/native/linux-x86-64/libargon2.so"; an
    // OS matching none of the three branches gives null.
    return when {
      os.contains("linux") -> "/native/linux-$arch/libargon2.so"
      os.contains("win") -> "/native/windows-$arch/argon2.dll"
      os.contains("mac") || os.contains("darwin") -> "/native/macos-$arch/libargon2.dylib"
      else -> null
    }
  }

  /**
   * @return the `outputLength`-byte tag, or `null` to fall back to Bouncy Castle
   *   (no native library, or parameters libargon2's one-shot API does not
   *   express).
   */
  @Suppress("NestedBlockDepth", "ReturnCount") // flat early-null-return guards, not nesting
  fun hash(password: ByteArray, salt: ByteArray, params: Argon2Params, outputLength: Int): ByteArray? {
    // With no library loaded, every call returns null at once and the caller uses Bouncy Castle.
    val lib = lib ?: return null
    // libargon2's one-shot API has no secret-key or associated-data parameters;
    // fall back rather than mis-hash.
    if (params.secret != null || params.associatedData != null) return null
    // These numbers follow libargon2's argon2_type enumeration, which the C call takes as its type
    // argument.
    val type =
      when (params.variant) {
        Argon2Variant.D -> 0 // Argon2d
        Argon2Variant.I -> 1 // Argon2i
        Argon2Variant.ID -> 2 // Argon2id
      }
    // A negative outputLength throws here, before any native call; the C code writes the tag into
    // this buffer through JNA.
    val out = ByteArray(outputLength)
    // Passing a null pointer with length 0 turns off the encoded-string output, so only the raw
    // tag is produced; memoryKiB goes through unchanged as the memory cost in KiB.
    val rc =
      lib.argon2_hash(
        params.iterations,
        params.memoryKiB,
        params.parallelism,
        password,
        NativeLong(password.size.toLong()),
        salt,
        NativeLong(salt.size.toLong()),
        out,
        NativeLong(outputLength.toLong()),
        null,
        NativeLong(0),
        type,
        params.version,
      )
    // Any non-zero code is a libargon2 error. The buffer is wiped so no partial output survives,
    // and null sends the caller to the fallback.
    if (rc != 0) {
      out.fill(0)
      return null
    }
    return out
  }
}
