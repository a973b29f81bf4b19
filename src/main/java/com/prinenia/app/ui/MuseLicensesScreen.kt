package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 随应用发布的开源库（见 pom.xml）及其许可。 */
private val museLibraries = listOf(
    Triple("Kotlin 标准库", "org.jetbrains.kotlin:kotlin-stdlib", "Apache License 2.0"),
    Triple("Kotlin Coroutines", "org.jetbrains.kotlinx:kotlinx-coroutines-android", "Apache License 2.0"),
    Triple("Jetpack Compose", "androidx.compose.runtime / ui / foundation / animation / material-icons", "Apache License 2.0"),
    Triple("Material 3", "androidx.compose.material3:material3", "Apache License 2.0"),
    Triple("AndroidX", "androidx.activity / core / lifecycle / savedstate / media", "Apache License 2.0"),
    Triple("Coil", "io.coil-kt:coil-compose", "Apache License 2.0"),
    Triple("Accompanist Drawable Painter", "com.google.accompanist:accompanist-drawablepainter", "Apache License 2.0"),
    Triple("OkHttp", "com.squareup.okhttp3:okhttp", "Apache License 2.0"),
    Triple("Okio", "com.squareup.okio:okio", "Apache License 2.0"),
    Triple("Rhino", "org.mozilla:rhino", "Mozilla Public License 2.0"),
    Triple("Josefin Sans", "res/font/josefin_sans.ttf", "SIL Open Font License 1.1"),
)

/** 开源许可页。 */
@Composable
fun MuseLicensesScreen(onBack: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 6.dp)) {
        item {
            ScreenTitle("开源许可", "MUSE 使用了以下开源项目，感谢它们的作者", onBack)
            Spacer(Modifier.height(16.dp))
        }
        items(museLibraries) { (name, artifact, license) ->
            Column(
                Modifier.padding(bottom = 9.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(softGray)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(artifact, color = inkMuted, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text(license, color = musicBlue, fontSize = 12.sp)
            }
        }
    }
}
