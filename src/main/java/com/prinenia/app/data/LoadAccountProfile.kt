/*
 * Logged-out platforms get a not-logged-in profile stored in the cache. Otherwise a cached profile
 * is reused unless force is set, and each fresh load stamps profileRefreshAt.
 */
package com.prinenia.app.data

internal suspend fun loadAccountProfile(platform: MusicPlatform, force: Boolean): MusicAccountProfile {
    if (!MusicRepo.isLoggedIn(platform)) {
        return MusicAccountProfile(platform, false, status = "未登录").also {
            MusicRepo.accountProfiles = MusicRepo.accountProfiles + (platform to it)
        }
    }
    if (!force) MusicRepo.accountProfiles[platform]?.let { return it }
    // If loading fails, falls back to the cached profile, or else to a logged-in placeholder that
    // carries the error.
    var profile = runCatching {
        when (platform) {
            MusicPlatform.NETEASE -> MusicRepo.loadNeteaseProfile()
            MusicPlatform.QQ -> MusicRepo.loadQqProfile()
        }
    }.getOrElse { e ->
        MusicRepo.accountProfiles[platform] ?: MusicAccountProfile(
            platform, true, "已登录用户", status = "会员状态读取失败", error = e.message ?: "网络异常"
        )
    }

    val previous = MusicRepo.accountProfiles[platform]
    // A profile that carries an error does not overwrite a cached VIP profile.
    if (!profile.error.isBlank() && previous?.vip == true) {
        profile = previous
    }

    MusicRepo.accountProfiles = MusicRepo.accountProfiles + (platform to profile)
    MusicRepo.profileRefreshAt[platform] = System.currentTimeMillis()
    return profile
}
