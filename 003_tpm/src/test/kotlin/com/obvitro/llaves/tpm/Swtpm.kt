package com.obvitro.llaves.tpm

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * A fresh software TPM (Debian's `swtpm`) on free loopback ports, with its own state folder; the code
 * reaches it through its own setting `llaves.tpm.tcti`. Fails (never skips) when swtpm is missing.
 */
class Swtpm : AutoCloseable {
    private val state: File = Files.createTempDirectory("swtpm").toFile()
    val port: Int = freePort()
    val tcti = "swtpm:host=127.0.0.1,port=$port"
    private val process: Process = ProcessBuilder(
        "swtpm", "socket", "--tpm2",
        "--server", "type=tcp,port=$port,bindaddr=127.0.0.1",
        "--ctrl", "type=tcp,port=${port + 1},bindaddr=127.0.0.1",
        "--tpmstate", "dir=$state", "--flags", "not-need-init,startup-clear",
    ).redirectErrorStream(true).redirectOutput(File(state, "swtpm.log")).start()

    init {
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "swtpm did not start" }
            Thread.sleep(50)
        }
        System.setProperty("llaves.tpm.tcti", tcti)
    }

    /** Runs a `tpm2-tools` command against this TPM. */
    fun tool(vararg args: String) {
        val p = ProcessBuilder(*args, "-T", tcti).inheritIO().start()
        check(p.waitFor() == 0) { "${args[0]} failed" }
    }

    override fun close() {
        System.clearProperty("llaves.tpm.tcti")
        process.destroy()
        process.waitFor()
        state.deleteRecursively()
    }

    private companion object {
        /** A free port whose successor is free too (swtpm's control channel). */
        fun freePort(): Int {
            while (true) {
                val p = ServerSocket(0).use { it.localPort }
                if (p < 65535 && runCatching { ServerSocket(p + 1).close() }.isSuccess) return p
            }
        }
    }
}
