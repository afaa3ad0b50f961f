/*
 * Shows ComposerBar in an IDE preview on a white surface, with sample input text and one attached
 * file, so its idle layout can be checked.
 */
package com.norbebex.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview

/**
 * The 92 dp height fits only the bar itself, not a full screen.
 */
@Preview(name = "Composer Bar", showBackground = true, widthDp = 360, heightDp = 92)
@Composable
private fun ComposerBarPreview() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFFFFFFF),
    ) {
        // Every callback is an empty lambda, so interacting with the preview changes nothing;
        // running false, no draft and canSendMessage true are the values passed in.
        ComposerBar(
            inputValue = TextFieldValue("帮我整理今天的工作"),
            onInputValueChange = {},
            selectedFiles = listOf(NorbeBexShellActivity.SelectedFileRef("spec.md", "byte-demo/spec.md", 2048, "text/markdown")),
            filesBusy = false,
            running = false,
            selectedDraft = null,
            canSendMessage = true,
            onPickFiles = {},
            onRemoveFile = {},
            onSend = {},
        )
    }
}
