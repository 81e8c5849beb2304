/*
 * Seals short secrets into a TPM 2.0 and unseals them again, and reports whether the chip's
 * lockout auth is set, by driving the tpm2-tss ESAPI, MU and TCTI libraries through JNA. Every
 * public call runs inside withContext, which opens a TCTI and an ESYS context, runs the work and
 * tears both down. Seal and unseal share one path: recreate the primary key, start a session,
 * adjust its attributes, then create or load the object. Templates and sensitive data are built as
 * big-endian wire bytes and turned into native structs by unmarshal; native results come back as
 * bytes through marshal. Buffers holding secrets are zeroed after use.
 */
package com.obvitro.llaves.tpm

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.MessageDigest
import kotlin.reflect.KFunction5

/**
 * The Linux TPM 2.0 backend: talks to the TPM through the tpm2-tss ESAPI and MU
 * libraries over JNA, reaching the chip through a TCTI (a kernel TPM device or `swtpm`).
 */
class LinuxTpm(
  private val tctiConfig: String = Tpms.tctiConfig(),
) : TpmChip {
  /** Seal [secret] under our primary key, bound to [pin] (or to an empty authValue). */
  override fun seal(secret: ByteArray, pin: CharArray?): ByteArray {
    // The limit is checked before any native library is loaded or any TPM context is opened.
    require(secret.size <= MAX_SECRET) { "a sealed secret is at most $MAX_SECRET bytes" }
    // The returned blob is a marshaled TPM2B_PUBLIC immediately followed by a marshaled
    // TPM2B_PRIVATE, which is the layout unseal reads back.
    return withContext { esys, ctx ->
      val primary = createPrimary(esys, ctx)
      // The nested finally blocks release handles in reverse order of creation: the object's
      // native buffers, then the session, then the primary. Each one runs even when a later step
      // throws.
      try {
        val session = startSession(esys, ctx, primary)
        try {
          // The flags byte replaces every attribute bit because the mask is 0xFF. Decrypt makes
          // the first command parameter, the sensitive part carrying the secret and authValue,
          // travel encrypted to the TPM.
          check(
            esys.Esys_TRSess_SetAttributes(
              ctx,
              session,
              (ATTR_CONTINUE or ATTR_DECRYPT).toByte(),
              0xFF.toByte()
            ),
            "TRSess_SetAttributes",
          )

          // The object's authValue is the SHA-256 of the PIN.
          val auth = pin?.let(::authValue) ?: byteArrayOf()
          // sensitiveCreate's bytes are wiped inside unmarshal, so after this call the secret
          // exists in native memory only until the finally block clears it.
          val inSensitive = unmarshal(
            Mu::Tss2_MU_TPM2B_SENSITIVE_CREATE_Unmarshal,
            sensitiveCreate(auth, secret),
          )
          // With a PIN the template leaves noDA unset, so wrong PINs count toward the TPM's
          // dictionary-attack lockout. Without a PIN the object is exempt.
          val inPublic = unmarshal(Mu::Tss2_MU_TPM2B_PUBLIC_Unmarshal, sealTemplate(withPin = pin != null))

          val outPrivate = PointerByReference()
          val outPublic = PointerByReference()
          try {
            check(
              esys.Esys_Create(
                ctx, primary, session, ESYS_TR_NONE, ESYS_TR_NONE, inSensitive, inPublic,
                zeroed(Memory(EMPTY_SIZE)), zeroed(Memory(EMPTY_SIZE)),
                outPrivate, outPublic, null, null, null,
              ),
              "Create",
            )
            // Both halves are self-delimiting TPM2B structures, so plain concatenation needs no
            // separator.
            marshal(Mu::Tss2_MU_TPM2B_PUBLIC_Marshal, outPublic.value) +
              marshal(Mu::Tss2_MU_TPM2B_PRIVATE_Marshal, outPrivate.value)
          } finally {
            // The struct was unmarshaled from bytes that held both the secret and the authValue,
            // so it is zeroed before the Memory is released.
            inSensitive.clear(STRUCT_SIZE)
            auth.fill(0)
            // These out-structs were allocated by ESYS, so they are released with Esys_Free, not
            // by JNA.
            outPrivate.value?.let(esys::Esys_Free)
            outPublic.value?.let(esys::Esys_Free)
          }
        } finally {
          esys.Esys_FlushContext(ctx, session)
        }
      } finally {
        esys.Esys_FlushContext(ctx, primary)
      }
    }
  }

  /** Unseal [blob] with the same authValue it was sealed under. */
  override fun unseal(blob: ByteArray, pin: CharArray?): ByteArray =
    withContext { esys, ctx ->
      val primary = createPrimary(esys, ctx)
      // Unsealing works only against the same primary key that seal used. The primary is recreated
      // from the same template and hierarchy, which gives the same key as long as the owner seed
      // is unchanged.
      try {
        val session = startSession(esys, ctx, primary)
        try {
          check(
            esys.Esys_TRSess_SetAttributes(ctx, session, ATTR_CONTINUE.toByte(), 0xFF.toByte()),
            "TRSess_SetAttributes",
          )

          // One offset is shared by both unmarshal calls, so the private part is read starting
          // where the public part ended. A truncated or garbled blob fails here with an error
          // naming "the sealed blob".
          val offset = LongByReference(0)
          val outPublic = zeroed(Memory(STRUCT_SIZE))
          val inPrivate = zeroed(Memory(STRUCT_SIZE))
          check(
            mu.Tss2_MU_TPM2B_PUBLIC_Unmarshal(blob, blob.size.toLong(), offset, outPublic),
            "the sealed blob",
          )
          check(
            mu.Tss2_MU_TPM2B_PRIVATE_Unmarshal(blob, blob.size.toLong(), offset, inPrivate),
            "the sealed blob",
          )

          // Load needs no authValue. The PIN is only checked later, when Unseal uses the item's
          // auth.
          val item = IntByReference()
          check(
            esys.Esys_Load(ctx, primary, session, ESYS_TR_NONE, ESYS_TR_NONE, inPrivate, outPublic, item),
            "Load",
          )
          try {
            // Provide the same authValue the blob was sealed under.
            val auth = pin?.let(::authValue) ?: byteArrayOf()
            // The auth is wrapped as a TPM2B, with a two-byte size and then the digest. An empty
            // auth becomes just 00 00.
            val authStruct = unmarshal(Mu::Tss2_MU_TPM2B_AUTH_Unmarshal, tpm2b(auth))
            try {
              check(esys.Esys_TR_SetAuth(ctx, item.value, authStruct), "TR_SetAuth")
            } finally {
              authStruct.clear(STRUCT_SIZE)
              auth.fill(0)
            }
            // Switching to encrypt only now makes the TPM encrypt the response parameter of
            // Unseal, so the secret leaves the chip encrypted under the session.
            check(
              esys.Esys_TRSess_SetAttributes(ctx, session, (ATTR_CONTINUE or ATTR_ENCRYPT).toByte(), 0xFF.toByte()),
              "TRSess_SetAttributes",
            )

            val data = PointerByReference()
            // A wrong PIN surfaces here as a TPM auth error, which error() maps to WrongPin or
            // LockedOut.
            check(esys.Esys_Unseal(ctx, item.value, session, ESYS_TR_NONE, ESYS_TR_NONE, data), "Unseal")
            try {
              // The marshaled TPM2B: a big-endian length, then the bytes.
              val buffer = marshal(Mu::Tss2_MU_TPM2B_SENSITIVE_DATA_Marshal, data.value)
              // Example: a buffer starting 00 20 gives len 32, and out is bytes 2 through 33.
              val len = ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
              val out = buffer.copyOfRange(2, 2 + len)
              buffer.fill(0)
              out
            } finally {
              data.value?.let {
                // 130 bytes covers the two-byte size field plus the 128-byte buffer of
                // TPM2B_SENSITIVE_DATA, wiping the plaintext secret in ESYS-owned memory before
                // freeing it.
                it.clear(MAX_SENSITIVE + 2L)
                esys.Esys_Free(it)
              }
            }
          } finally {
            // The loaded item is flushed before the session and the primary, matching the
            // reverse-creation order used in seal.
            esys.Esys_FlushContext(ctx, item.value)
          }
        } finally {
          esys.Esys_FlushContext(ctx, session)
        }
      } finally {
        esys.Esys_FlushContext(ctx, primary)
      }
    }

  /**
   * Whether the TPM reports its lockoutAuth as set (TPMA_PERMANENT.lockoutAuthSet).
   * Null when the TPM cannot be asked or does not report it.
   */
  override fun guessingGuarded(): Boolean? = runCatching {
    // runCatching catches every Throwable, including a failed library load and any TpmException,
    // so an unreachable TPM yields null rather than an exception.
    withContext { esys, ctx ->
      val moreData = ByteByReference()
      val capabilityData = PointerByReference()
      // Requests one property starting at PT_PERMANENT from the TPM-properties capability. None of
      // the three session slots is used.
      check(
        esys.Esys_GetCapability(
          ctx, ESYS_TR_NONE, ESYS_TR_NONE, ESYS_TR_NONE, CAP_TPM_PROPERTIES, PT_PERMANENT, 1, moreData, capabilityData,
        ),
        "GetCapability",
      )
      try {
        // A capability reply without PT_PERMANENT, or truncated, also yields null through
        // permanentLockoutAuthSet.
        permanentLockoutAuthSet(marshal(Mu::Tss2_MU_TPMS_CAPABILITY_DATA_Marshal, capabilityData.value))
      } finally {
        capabilityData.value?.let(esys::Esys_Free)
      }
    }
  }.getOrNull()

  /**
   * Creates the primary under the owner hierarchy, authorized by a password session, with an empty
   * userAuth and no sensitive data. The returned transient handle must be flushed by the caller.
   */
  private fun createPrimary(esys: Esys, ctx: Pointer): Int {
    val primary = IntByReference()
    val inSensitive = unmarshal(
      Mu::Tss2_MU_TPM2B_SENSITIVE_CREATE_Unmarshal,
      sensitiveCreate(byteArrayOf(), byteArrayOf()),
    )
    // outsideInfo and creationPCR are passed as zeroed blocks rather than null. The creation
    // outputs are not requested.
    val inPublic = unmarshal(Mu::Tss2_MU_TPM2B_PUBLIC_Unmarshal, primaryTemplate())
    check(
      esys.Esys_CreatePrimary(
        ctx, ESYS_TR_RH_OWNER, ESYS_TR_PASSWORD, ESYS_TR_NONE, ESYS_TR_NONE,
        inSensitive, inPublic,
        zeroed(Memory(EMPTY_SIZE)), zeroed(Memory(EMPTY_SIZE)),
        primary, null, null, null, null,
      ),
      "CreatePrimary",
    )
    return primary.value
  }

  /**
   * Starts an HMAC session salted with the primary as tpmKey and not bound to any object. The
   * session uses AES-128-CFB for parameter encryption and SHA-256 as its hash.
   */
  private fun startSession(
    esys: Esys,
    ctx: Pointer,
    primary: Int,
  ): Int {
    val session = IntByReference()
    // The template bytes are copied because unmarshal zeroes its input, and the shared constant
    // must keep its value.
    val symmetric = unmarshal(Mu::Tss2_MU_TPMT_SYM_DEF_Unmarshal, AES_128_CFB.copyOf())
    check(
      esys.Esys_StartAuthSession(
        ctx,
        primary,
        ESYS_TR_NONE,
        ESYS_TR_NONE,
        ESYS_TR_NONE,
        ESYS_TR_NONE,
        null,
        TPM2_SE_HMAC,
        symmetric,
        ALG_SHA256,
        session,
      ),
      "StartAuthSession",
    )
    return session.value
  }

  /** Open a TCTI + ESYS context, run [block], tear it down. */
  private fun <T> withContext(block: (Esys, Pointer) -> T): T {
    // Order matters: the ESYS context is finalized before its TCTI is closed. If Initialize fails,
    // only the TCTI is closed.
    val tcti = openTcti(tctiConfig)
    try {
      val ctxRef = PointerByReference()
      // Esys_Finalize takes the reference, so the context pointer is read out of ctxRef only for
      // the block.
      check(esys.Esys_Initialize(ctxRef, tcti, null), "Initialize")
      try {
        return block(esys, ctxRef.value)
      } finally {
        esys.Esys_Finalize(ctxRef)
      }
    } finally {
      closeTcti(tcti)
    }
  }

  /**
   * Any non-zero TSS2 return code becomes a TpmException through error(), with [what] naming the
   * step.
   */
  private fun check(rc: Int, what: String) {
    if (rc != 0) throw error(rc, what)
  }

  /** JNA binding to the tpm2-tss ESAPI. */
  interface Esys : Library {
    fun Esys_Initialize(context: PointerByReference, tcti: Pointer, abiVersion: Pointer?): Int
    fun Esys_Finalize(context: PointerByReference)
    fun Esys_CreatePrimary(
      ctx: Pointer,
      primaryHandle: Int,
      s1: Int,
      s2: Int,
      s3: Int,
      inSensitive: Pointer,
      inPublic: Pointer,
      outsideInfo: Pointer,
      creationPcr: Pointer,
      objectHandle: IntByReference,
      outPublic: Pointer?,
      creationData: Pointer?,
      creationHash: Pointer?,
      creationTicket: Pointer?,
    ): Int
    fun Esys_Create(
      ctx: Pointer,
      parent: Int,
      s1: Int,
      s2: Int,
      s3: Int,
      inSensitive: Pointer,
      inPublic: Pointer,
      outsideInfo: Pointer,
      creationPcr: Pointer,
      outPrivate: PointerByReference,
      outPublic: PointerByReference,
      creationData: Pointer?,
      creationHash: Pointer?,
      creationTicket: Pointer?,
    ): Int
    fun Esys_Load(
      ctx: Pointer,
      parent: Int,
      s1: Int,
      s2: Int,
      s3: Int,
      inPrivate: Pointer,
      inPublic: Pointer,
      objectHandle: IntByReference,
    ): Int
    fun Esys_TR_SetAuth(ctx: Pointer, handle: Int, authValue: Pointer): Int
    fun Esys_StartAuthSession(
      ctx: Pointer,
      tpmKey: Int,
      bind: Int,
      s1: Int,
      s2: Int,
      s3: Int,
      nonceCaller: Pointer?,
      sessionType: Byte,
      symmetric: Pointer,
      authHash: Short,
      sessionHandle: IntByReference,
    ): Int
    fun Esys_TRSess_SetAttributes(ctx: Pointer, session: Int, flags: Byte, mask: Byte): Int
    fun Esys_Unseal(
      ctx: Pointer,
      item: Int,
      s1: Int,
      s2: Int,
      s3: Int,
      outData: PointerByReference,
    ): Int
    fun Esys_FlushContext(ctx: Pointer, handle: Int): Int
    fun Esys_GetCapability(
      ctx: Pointer,
      s1: Int,
      s2: Int,
      s3: Int,
      capability: Int,
      property: Int,
      propertyCount: Int,
      moreData: ByteByReference,
      capabilityData: PointerByReference,
    ): Int
    fun Esys_Free(pointer: Pointer)
  }

  /**
   * Marshal functions write a struct into buffer, advancing offset by the bytes written. Unmarshal
   * functions read from buffer at offset into dest and advance offset.
   */
  interface Mu : Library {
    fun Tss2_MU_TPM2B_PUBLIC_Marshal(
      src: Pointer,
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
    ): Int
    fun Tss2_MU_TPM2B_PUBLIC_Unmarshal(
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
      dest: Pointer,
    ): Int
    fun Tss2_MU_TPM2B_PRIVATE_Marshal(
      src: Pointer,
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
    ): Int
    fun Tss2_MU_TPM2B_PRIVATE_Unmarshal(
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
      dest: Pointer,
    ): Int
    fun Tss2_MU_TPM2B_SENSITIVE_CREATE_Unmarshal(
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
      dest: Pointer,
    ): Int
    fun Tss2_MU_TPM2B_SENSITIVE_DATA_Marshal(
      src: Pointer,
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
    ): Int
    fun Tss2_MU_TPMT_SYM_DEF_Unmarshal(
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
      dest: Pointer,
    ): Int
    fun Tss2_MU_TPM2B_AUTH_Unmarshal(
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
      dest: Pointer,
    ): Int
    fun Tss2_MU_TPMS_CAPABILITY_DATA_Marshal(
      src: Pointer,
      buffer: ByteArray,
      size: Long,
      offset: LongByReference,
    ): Int
  }

  /** The two TCTI initializers behind [openTcti]; chosen by the scheme prefix. */
  interface TctiInit : Library {
    /**
     * Both initializers follow the same two-step convention: a null context returns the needed
     * size, and a second call initializes the allocated context in place.
     */
    fun Tss2_Tcti_Device_Init(
      context: Pointer?,
      size: LongByReference,
      conf: String,
    ): Int
    fun Tss2_Tcti_Swtpm_Init(
      context: Pointer?,
      size: LongByReference,
      conf: String,
    ): Int
  }

  companion object {
    // TPM 2.0 / ESYS constants.
    const val MAX_SECRET = 32
    /**
     * Passed in every unused session slot and as the bind and salt arguments.
     */
    private const val ESYS_TR_NONE = 0x0FFF // ESYS "no handle" / "no session"
    private const val ESYS_TR_PASSWORD = 0x00FF
    private const val ESYS_TR_RH_OWNER = 0x0101

    private const val TPM2_SE_HMAC: Byte = 0x00
    private const val ALG_SHA256: Short = 0x000B

    private const val CAP_TPM_PROPERTIES = 0x00000006
    private const val PT_PERMANENT = 0x00000200
    private const val LOCKOUT_AUTH_SET = 0x00000004 // TPMA_PERMANENT.lockoutAuthSet (bit 2)

    private const val ATTR_CONTINUE = 0x01 // session continues across calls
    private const val ATTR_ENCRYPT = 0x40 // TPMA_SESSION.encrypt (bit 6)
    private const val ATTR_DECRYPT = 0x20 // TPMA_SESSION.decrypt (bit 5)
    /**
     * Every struct from unmarshal and every marshal buffer is allocated at this fixed size.
     */
    private const val STRUCT_SIZE = 4096L // ample room for any TSS2 struct we touch
    private const val EMPTY_SIZE = 512L // zeroed space for the empty outsideInfo / creationPCR inputs
    private const val MAX_SENSITIVE = 128 // TPM2B_SENSITIVE_DATA buffer size

    // TPM_RC_LOCKOUT, compared against the rc's low 12 bits.
    private const val RC_LOCKOUT = 0x921

    // TPMT_SYM_DEF: AES, 128 bits, CFB.
    private val AES_128_CFB = byteArrayOf(0x00, 0x06, 0x00, 0x80.toByte(), 0x00, 0x43)

    // A device config needs an existing, readable and writable node, and (when the
    // kernel reports it) a TPM of major version 2; then the libraries must load.
    fun status(tctiConfig: String): TpmStatus {
      // "device:/dev/tpm0" yields "/dev/tpm0". A swtpm config has no "device:" prefix, gives null,
      // and skips the file checks entirely.
      val device = tctiConfig.substringAfter("device:", "").ifEmpty { null }
      device?.let { path ->
        File(path).let { dev ->
          if (!dev.exists()) return TpmStatus.NO_CHIP
          if (!dev.canRead() || !dev.canWrite()) return TpmStatus.NO_ACCESS
          // The version file is always read from tpm0, whatever device path is configured. If the
          // file is absent the version check is skipped.
          File("/sys/class/tpm/tpm0/tpm_version_major").takeIf(File::isFile)?.let {
            if (it.readText().trim() != "2") return TpmStatus.NO_CHIP // a TPM 1.2 node
          }
        }
      }
      // Reading the lazy esys and mu forces their Native.load. An unknown scheme makes tctiLibrary
      // throw TpmException.Unavailable, which is not caught here; only UnsatisfiedLinkError
      // becomes NO_LIBRARY.
      return try {
        esys
        mu
        tctiLibrary(tctiConfig)
        TpmStatus.AVAILABLE
      } catch (e: UnsatisfiedLinkError) {
        TpmStatus.NO_LIBRARY
      }
    }

    /** The object's authValue: the SHA-256 of the PIN's UTF-8 bytes, wiping the plain copies. */
    private fun authValue(pin: CharArray): ByteArray {
      // The encoder's backing array can be longer than the encoded bytes, so the whole array is
      // wiped, not just the copied part. A PIN of "1234" gives 4 bytes and a 32-byte digest.
      val utf8 = Charsets.UTF_8.encode(CharBuffer.wrap(pin))
      val bytes = ByteArray(utf8.remaining()).also { utf8.get(it) }
      utf8.array().fill(0)
      return MessageDigest.getInstance("SHA-256").digest(bytes).also { bytes.fill(0) }
    }

    /**
     * ByteBuffer is big-endian by default, so 3 data bytes become 00 03 followed by the data. The
     * size is truncated to 16 bits.
     */
    private fun tpm2b(data: ByteArray): ByteArray =
      ByteBuffer.allocate(2 + data.size).putShort(data.size.toShort()).put(data).array()

    // TPM2B_SENSITIVE_CREATE { TPM2B_AUTH userAuth; TPM2B_SENSITIVE_DATA data; }
    private fun sensitiveCreate(
      auth: ByteArray,
      data: ByteArray,
    ): ByteArray {
      // Example: empty auth and a 32-byte secret give an inner block of 2 + 34 = 36 bytes, wrapped
      // to 38 bytes with size 00 24.
      val inner = tpm2b(auth) + tpm2b(data)
      return tpm2b(inner).also { inner.fill(0) }
    }

    /** A restricted ECC P-256 storage parent with an AES-128-CFB symmetric key. */
    internal fun primaryTemplate(): ByteArray {
      // The fields fill 26 of the 64 allocated bytes; copyOf(position) trims the rest, and tpm2b
      // prefixes the size 00 1A.
      val body = ByteBuffer.allocate(64)
        .putShort(0x0023)
        .putShort(ALG_SHA256) // type ECC, nameAlg SHA-256
        // fixedTPM | fixedParent | sensitiveDataOrigin | userWithAuth | noDA | restricted | decrypt
        .putInt(0x0003_0472)
        .putShort(0) // authPolicy (empty digest)
        .putShort(0x0006)
        .putShort(0x0080)
        .putShort(0x0043) // symmetric: AES-128-CFB
        .putShort(0x0010) // scheme: NULL
        .putShort(0x0003) // curve: NIST P-256
        .putShort(0x0010) // kdf: NULL
        .putShort(0)
        .putShort(0) // unique: empty x and y
      return tpm2b(body.array().copyOf(body.position()))
    }

    /** A keyed-hash object holding the secret; dictionary-attack protected only with a PIN. */
    internal fun sealTemplate(withPin: Boolean): ByteArray {
      // fixedTPM | fixedParent | userWithAuth, plus noDA when there is no PIN
      val attributes = 0x52 or (if (withPin) 0 else 0x0400)
      // Written bytes total 14, so the returned TPM2B is 16 bytes. Attributes are 0x52 with a PIN
      // and 0x452 without one.
      val body = ByteBuffer.allocate(32)
        .putShort(0x0008)
        .putShort(ALG_SHA256) // type KEYEDHASH, nameAlg SHA-256
        .putInt(attributes)
        .putShort(0) // authPolicy: TPM2B empty
        .putShort(0x0010) // keyed-hash scheme: NULL
        .putShort(0) // unique: TPM2B empty
      return tpm2b(body.array().copyOf(body.position()))
    }

    /** Unmarshal a wire-format TSS2 object through its Mu function into a fresh struct. */
    private fun unmarshal(
      function: KFunction5<Mu, ByteArray, Long, LongByReference, Pointer, Int>,
      bytes: ByteArray,
    ): Memory {
      // Every struct is a fresh, zeroed 4096-byte block, so unused fields and trailing space are
      // zero.
      val struct = zeroed(Memory(STRUCT_SIZE))
      val rc = function(mu, bytes, bytes.size.toLong(), LongByReference(0), struct)
      // The input is wiped before the return code is checked, so even a failed unmarshal leaves no
      // plaintext behind.
      bytes.fill(0) // may be a TPM2B_SENSITIVE_CREATE carrying the secret
      // The error names the function without its prefix, for example "TPM2B_PUBLIC_Unmarshal
      // failed (0x…)".
      if (rc != 0) throw error(rc, function.name.removePrefix("Tss2_MU_"))
      return struct
    }

    /** Marshal a TSS2 struct to its wire-format bytes. */
    private fun marshal(
      function: KFunction5<Mu, Pointer, ByteArray, Long, LongByReference, Int>,
      src: Pointer,
    ): ByteArray {
      // The scratch buffer is wiped after copying, because it may hold unsealed plaintext.
      val buffer = ByteArray(STRUCT_SIZE.toInt())
      val offset = LongByReference(0)
      val rc = function(mu, src, buffer, buffer.size.toLong(), offset)
      if (rc != 0) throw error(rc, function.name.removePrefix("Tss2_MU_"))
      // Keep only the [offset] bytes written.
      val result = buffer.copyOf(offset.value.toInt())
      buffer.fill(0)
      return result
    }

    private fun zeroed(memory: Memory): Memory = memory.also { it.clear() }

    // Silences libtss2's own stderr logging unless TSS2_LOG is already set;
    // failures still reach us as return codes.
    private val quietLibraryLogs by lazy {
      // The variable is set at most once, because the property is lazy. Every library load touches
      // it first, so it is in place before any libtss2 code runs. Overwrite 0 keeps an existing
      // value, and any failure to load libc or set the variable is ignored.
      if (System.getenv("TSS2_LOG") == null) {
        runCatching {
          Native.load("c", LibC::class.java)
            .setenv("TSS2_LOG", "all+NONE", 0)
        }
      }
    }

    private val esys: Esys by lazy { quietLibraryLogs; Native.load("libtss2-esys.so.0", Esys::class.java) }
    private val mu: Mu by lazy { quietLibraryLogs; Native.load("libtss2-mu.so.0", Mu::class.java) }

    /** The config's scheme picks the TCTI library: a kernel device or swtpm. */
    private fun tctiLibrary(config: String): Pair<TctiInit, String> {
      quietLibraryLogs
      return when {
        // "swtpm" matches with or without a following colon, so a bare "swtpm" config selects the
        // swtpm TCTI with an empty configuration.
        config.startsWith("device:") ->
          Native.load("libtss2-tcti-device.so.0", TctiInit::class.java) to "device"
        config.startsWith("swtpm") ->
          Native.load("libtss2-tcti-swtpm.so.0", TctiInit::class.java) to "swtpm"
        else -> throw TpmException.Unavailable(
          TpmStatus.UNSUPPORTED,
          "unknown TPM connection '$config'",
        )
      }
    }

    /** Build the TCTI from [config] ("device:/dev/tpm0" or "swtpm:host=…,port=…"). */
    private fun openTcti(config: String): Pointer {
      val (library, scheme) = tctiLibrary(config)
      // Everything after the first colon goes to the TCTI. "device:/dev/tpm0" passes "/dev/tpm0",
      // and "swtpm" passes "".
      val conf = config.substringAfter(':', "")
      val init = { context: Pointer?, size: LongByReference ->
        if (scheme == "device") library.Tss2_Tcti_Device_Init(context, size, conf)
        else library.Tss2_Tcti_Swtpm_Init(context, size, conf)
      }
      // Two-step: ask for the context size, then allocate and initialize in place.
      val size = LongByReference()
      val rc = init(null, size)
      // A failed size query goes through error(), but a failed initialization is reported as
      // NO_CHIP with the return code in hex.
      if (rc != 0) throw error(rc, "TCTI size")
      val context = zeroed(Memory(size.value))
      val opened = init(context, size)
      if (opened != 0) throw TpmException.Unavailable(
        TpmStatus.NO_CHIP,
        "cannot reach the TPM (${opened.toUInt().toString(16)})",
      )
      return context
    }

    // Calls the TCTI's finalize function, stored at offset 32 of the common TCTI context.
    private fun closeTcti(context: Pointer) {
      // A null pointer at that offset means nothing is called. The context Memory itself is left
      // to JNA to release.
      context.getPointer(32)?.let { com.sun.jna.Function.getFunction(it).invokeVoid(arrayOf(context)) }
    }

    private interface LibC : com.sun.jna.Library {
      fun setenv(name: String, value: String, overwrite: Int): Int
    }

    // Maps a TSS2 return code to a TpmException: TPM-layer auth failures mean a wrong
    // PIN, TPM_RC_LOCKOUT a lockout, anything else a failure naming [what].
    internal fun error(
      rc: Int,
      what: String,
    ): TpmException {
      // code keeps the unsigned 32-bit value for messages. Example: rc 0x00070001 has a non-zero
      // upper half and becomes Failed with "0x70001".
      val code = rc.toLong() and 0xFFFFFFFFL
      val layerless = rc and 0xFFFF
      return when {
        // Only codes with a zero upper 16 bits are classified. Example: 0x9A2 has bit 0x80 set and
        // low six bits 0x22 = 34, giving WrongPin.
        rc ushr 16 == 0 && layerless and 0x80 != 0 && (layerless and 0x3F == 14 || layerless and 0x3F == 34) ->
          TpmException.WrongPin()
        // Example: 0x921 has bit 0x80 clear, so the first branch fails, and its low 12 bits equal
        // RC_LOCKOUT, giving LockedOut.
        rc ushr 16 == 0 && layerless and 0xFFF == RC_LOCKOUT -> TpmException.LockedOut()
        else -> TpmException.Failed(code, "$what failed (0x${code.toString(16)})")
      }
    }

    // TPMS_CAPABILITY_DATA: uint32 capability, uint32 count, then {uint32 property,
    // uint32 value} pairs; bit 2 of PT_PERMANENT is lockoutAuthSet.
    internal fun permanentLockoutAuthSet(marshaled: ByteArray): Boolean? {
      val buf = ByteBuffer.wrap(marshaled)
      // Too short, or a reply for another capability, gives null before any property is read.
      if (buf.remaining() < 8 || buf.int != CAP_TPM_PROPERTIES) return null
      // Example: 00000006 00000001 00000200 00000004 declares one pair, finds PT_PERMANENT with
      // value 4 and returns true. A value of 0 would return false.
      repeat(buf.int) {
        if (buf.remaining() < 8) return null
        val property = buf.int
        val value = buf.int
        if (property == PT_PERMANENT) return value and LOCKOUT_AUTH_SET != 0
      }
      // Reached when the declared pairs contain no PT_PERMANENT entry, including a count of zero.
      return null
    }
  }
}
