package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts

/**
 * A screen outside the mail desk: a back button and [title] over a scrolling column of groups,
 * and [actions] at the bar's end.
 */
@Composable
fun Page(app: AppState, title: String, actions: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().testTag("page")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn("arrow_back", { app.pop() }, "Back")
            Text(title, style = Type.appBar(), modifier = Modifier.weight(1f).padding(start = 6.dp))
            actions()
        }
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                content = content,
            )
        }
    }
}

/** A rounded group of rows on a [Page], under an optional [header]. */
@Composable
fun Group(header: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column {
        if (header != null) Text(header.uppercase(), style = Type.sectionHead(), modifier = Modifier.padding(start = 16.dp, bottom = 6.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Snd.c.surface), content = content)
    }
}

/**
 * A labelled text field; [kind] is the keyboard of [app.lorlaro.mail.Sheet.TextInput]: "text",
 * "password" (hidden) or "number".
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String = "",
    placeholder: String = "",
    kind: String = "text",
    multiline: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val c = Snd.c
    Column(modifier.fillMaxWidth()) {
        if (label.isNotEmpty()) Text(label, style = Type.groupTitle(), modifier = Modifier.padding(bottom = 4.dp))
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface2).padding(12.dp)) {
            if (value.isEmpty()) Text(placeholder, style = ts(15f, 400, c.tx3))
            BasicTextField(
                value, onChange, Modifier.fillMaxWidth().testTag(label.ifEmpty { placeholder }), singleLine = !multiline,
                textStyle = ts(15f, 400, c.tx), cursorBrush = SolidColor(c.accent),
                visualTransformation = if (kind == "password") PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = when (kind) {
                    "password" -> KeyboardType.Password
                    "number" -> KeyboardType.Number
                    else -> KeyboardType.Text
                }),
            )
        }
    }
}
