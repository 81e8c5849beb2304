package com.obvitro.llaves.sync

/**
 * Which endpoint a [SyncClient.Result.Err] answered. The meaning of a status depends
 * on what was asked: 409 means "account already exists" on register and something
 * else on data calls. The caller knows which endpoint it called and says so here, so
 * the words can match.
 */
enum class SyncCall { SIGN_IN, REGISTER, DATA }
