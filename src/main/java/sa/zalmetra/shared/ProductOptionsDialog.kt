/*
 * Shows a dialog where the shopper picks options for one product, group by group, and keeps the
 * picked choice ids as a saved list of strings. Each tap rewrites that list, and every
 * recomposition derives two values from it. The first, resolved, is the result of
 * ProductOptions.select; its error message is shown and its success decides whether confirming is
 * possible. The second, choices, is the picked choices in group order, which feeds unitPrice for
 * the live price. Cancel and dismiss both call close, while confirm receives the resolved list.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun ProductOptionsDialog(
    name: String,
    groups: List<ProductOptionGroup>,
    initial: List<String> = emptyList(),
    unitPrice: (List<ProductChoice>) -> Long,
    close: () -> Unit,
    confirm: (List<ProductChoice>) -> Unit,
    confirmLabel: String = tr("إضافة للسلة"),
    modifier: Modifier = Modifier
) {
    // Keyed on name, groups and initial, so a change to any of them discards the current picks and
    // starts again from initial; the list also survives configuration changes through the
    // saved-state mechanism.
    var selection by rememberSaveable(name, groups, initial) { mutableStateOf(initial) }
    // Exceptions from select are caught rather than thrown during composition; a failure keeps the
    // confirm button disabled and puts its message in the footer.
    val resolved = runCatching { ProductOptions.select(groups, selection) }
    // This follows group and choice order, not tap order, and ignores ids that match no choice; it
    // is built apart from resolved so the price still updates while the selection is invalid.
    val choices = groups.flatMap { it.choices }.filter { it.id in selection }
    // A dialog shape supplied through the composition local wins; otherwise a 28dp rounded shape
    // is used.
    val shape = localScreenDialogShape.current ?: RoundedCornerShape(28.dp)
    ScreenAlertDialog(
        onDismissRequest = close,
        modifier = modifier.widthIn(max = 520.dp),
        icon = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) { }
                // The weight lets the label and product name take the row's width left over after
                // the leading surface.
                Column(Modifier.weight(1f)) {
                    Text(
                        tr("الإضافات والاختيارات"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(name, style = MaterialTheme.typography.titleLarge)
                }
            }
        },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Every group is rendered in the order given, inside a scroll area capped at 340dp
                // so long option lists do not push the footer off screen.
                groups.forEach { group ->
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = lerp(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.surfaceVariant,
                            .35f
                        )
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    group.label,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // The badge colours follow group.required: primary container for
                                // required groups, surface variant for optional ones.
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = if (group.required) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    }
                                ) {
                                    Text(
                                        tr(if (group.required) "مطلوب" else "اختياري"),
                                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        color = if (group.required) {
                                            MaterialTheme.colorScheme.onPrimaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                            }
                            // The hint text follows group.multiple and matches the checkbox or
                            // radio button drawn beside each choice.
                            Text(
                                tr(if (group.multiple) "يمكن اختيار أكثر من إضافة" else "اختر خيارًا واحدًا"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            group.choices.forEach { choice ->
                                val selected = choice.id in selection
                                // Membership in the shared selection list decides both the checked
                                // state and which branch the tap takes.
                                SelectionChip(
                                    selected = selected,
                                    onClick = {
                                        // A single-choice group keeps only the newly picked choice
                                        selection = when {
                                            // A tap on an already selected choice removes it in
                                            // every group kind, so a single-choice group can be
                                            // left with nothing picked; whether that is acceptable
                                            // shows up only through resolved. For a single-choice
                                            // group with choices a and b and selection [a, x],
                                            // where x belongs to another group, tapping b drops a,
                                            // keeps x and gives [x, b].
                                            selected -> selection - choice.id
                                            // In a multi-choice group the new id is appended and
                                            // nothing else in the list changes.
                                            group.multiple -> selection + choice.id
                                            else -> selection.filter { selected ->
                                                group.choices.none { it.id == selected }
                                            } + choice.id
                                        }
                                    },
                                    label = {
                                        Row(
                                            Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(choice.label, modifier = Modifier.weight(1f))
                                            // Only a positive price gets a suffix, so free choices
                                            // show their label alone.
                                            if (choice.price > 0) {
                                                // The price is in hundredths, so scale 2 places the
                                                // decimal point: 250 becomes +2.50, followed by a
                                                // fixed symbol.
                                                Text(
                                                    "+${BigDecimal.valueOf(choice.price, 2).toPlainString()} \u20c1",
                                                    color = MaterialTheme.colorScheme.primary,
                                                    style = MaterialTheme.typography.labelLarge
                                                )
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                    leadingIcon = {
                                        if (group.multiple) {
                                            // With a null onCheckedChange the checkbox only draws
                                            // the state, and taps go to the chip's onClick,
                                            // keeping one code path for selection changes.
                                            Checkbox(
                                                checked = selected,
                                                onCheckedChange = null,
                                                modifier = Modifier.size(20.dp)
                                            )
                                        } else {
                                            // The null onClick works the same way here: the radio
                                            // button only mirrors the selection, and the chip
                                            // handles the tap.
                                            RadioButton(
                                                selected = selected,
                                                onClick = null,
                                                modifier = Modifier.size(20.dp)
                                            )
                                        }
                                    },
                                    shape = RoundedCornerShape(14.dp),
                                    border = BorderStroke(
                                        if (selected) 2.dp else 1.dp,
                                        if (selected) {
                                            // A selected choice gets a 2dp primary border, set
                                            // against a 1dp outline at 35% alpha for the others.
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.outline.copy(alpha = .35f)
                                        }
                                    )
                                )
                            }
                        }
                    }
                }
            }
        },
        footer = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        tr("سعر الوحدة بعد الاختيارات"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Recomputed on every recomposition from the picked choices, even when
                    // resolved failed. For example, a unitPrice result of 1875 shows as 18.75 with
                    // the same fixed symbol.
                    Text(
                        "${BigDecimal.valueOf(unitPrice(choices), 2).toPlainString()} \u20c1",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // A failure without a message shows an empty error line instead of nothing.
                if (resolved.isFailure) {
                    Text(
                        resolved.exceptionOrNull()?.message.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Cancel calls the same close callback as dismissing the dialog, so the
                    // current selection is never reported back.
                    OutlinedButton(
                        onClick = close,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                        shape = localScreenButtonShape.current ?: ButtonDefaults.outlinedShape
                    ) { Text(tr("إلغاء")) }
                    // getOrThrow runs only when the button is pressed; the enabled flag, taken
                    // from resolved.isSuccess, is what keeps a failed result from reaching
                    // confirm.
                    ScreenButton(
                        { confirm(resolved.getOrThrow()) },
                        Modifier.weight(1f).heightIn(min = 52.dp),
                        enabled = resolved.isSuccess
                    ) { Text(confirmLabel) }
                }
            }
        },
        shape = shape
    )
}
