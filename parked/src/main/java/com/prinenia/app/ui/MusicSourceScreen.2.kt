/*
 * Two stateless selectable controls: a full-width card with a title, a description and a check
 * mark, and a compact pill button. Neither keeps selection state. Callers pass selected and handle
 * onClick, so a tap changes the look only after the caller recomposes with a new value.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by both controls: SourceSoft fills a selected pill, and SourceBlue tints its
 * label and the card's check icon.
 */
private val SourceBlue  = Color(0xFF4D5E8E)
private val SourceInk   = Color(0xFF20222B)
private val SourceMuted = Color(0xFF7D818C)
private val SourceSoft  = Color(0xFFC9D6F4)

@Composable
private fun StrategyOptionCard(
    text: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 22dp corners; padding comes last, so the padded area is tappable too.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) Color(0xFFC7D3F2) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
    ) {
        // weight(1f) gives the text all the width the icon leaves, so long descriptions wrap
        // instead of pushing the check off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = text, color = SourceInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(text = description, color = SourceMuted, fontSize = 11.sp, lineHeight = 17.sp)
        }
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = SourceBlue, modifier = Modifier.size(30.dp))
        }
    }
}

@Composable
private fun SourceStrategyButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, so with the 42dp height the ends are fully round;
    // the caller's modifier comes first so it can set width.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) SourceSoft else Color.Transparent)
            .clickable(onClick = onClick),
    ) {
        // Selection changes only colour and weight; the size stays 13sp.
        Text(
            text = text,
            color = if (selected) SourceBlue else Color(0xFF3B3E47),
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
