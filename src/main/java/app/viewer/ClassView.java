/*
 * Renders a ClassDescriptor as Java-like source text in a selectable monospace TextView inside a
 * scroll view. setModel builds the whole text in one SpannableStringBuilder, with appendModifiers
 * for dimmed keywords and appendHeader for bold section titles. It then replaces the view's text,
 * so nothing from an earlier model remains.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import app.reflect.ClassDescriptor;
import app.ui.layout.ThemeBuilder;

import java.lang.reflect.Modifier;

/**
 * Scrolling listing of a class as a declaration: modifiers, name, superclass and interfaces,
 * then its fields and methods with their modifiers and simple type names.
 */
public class ClassView extends ScrollView {
    private final TextView textView;
    /**
     * Color of the modifier words, read from the theme once in the constructor.
     */
    private final int secondaryColor;

    public ClassView(Context context) {
        super(context);
        ThemeBuilder ui = ThemeBuilder.from(context);
        secondaryColor = ui.contentSecondaryTextColor;

        textView = new TextView(context);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextColor(ui.contentTextColor);
        textView.setTextIsSelectable(true);
        textView.setPadding(ui.spacing, ui.spacing, ui.spacing, ui.spacing);
        addView(textView);
    }

    /**
     * The leading newline follows the line break that already ends the previous part, so each
     * header sits after one blank line; only the title itself is bold.
     */
    private void appendHeader(SpannableStringBuilder sb, String title) {
        sb.append('\n');
        int start = sb.length();
        sb.append(title);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append('\n');
    }

    /**
     * Modifiers are shown dimmed before the member, e.g. "public static final int SIZE".
     */
    private void appendModifiers(SpannableStringBuilder sb, int modifiers) {
        // Modifier.toString gives the keywords in a fixed order separated by spaces, or an empty
        // string for 0. In that case nothing is appended, not even the space.
        String text = Modifier.toString(modifiers);
        if (text.length() == 0) {
            return;
        }
        int start = sb.length();
        sb.append(text);
        // The color span ends before the trailing space, so only the words are dimmed.
        sb.setSpan(new ForegroundColorSpan(secondaryColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(' ');
    }

    public void setModel(ClassDescriptor model) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Interfaces carry the abstract and interface bits; the keyword is written once.
        appendModifiers(sb, model.modifiers & ~(Modifier.INTERFACE | (model.isInterface ? Modifier.ABSTRACT : 0)));
        // E.g. a public interface carries the public, interface and abstract bits, and the mask
        // leaves public, giving "public interface Name". An abstract class keeps its abstract bit,
        // giving "public abstract class Name".
        sb.append(model.isInterface ? "interface " : "class ");
        int nameStart = sb.length();
        sb.append(model.className);
        sb.setSpan(new StyleSpan(Typeface.BOLD), nameStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (model.superclassName != null) {
            sb.append("\n    extends ").append(model.superclassName);
        }
        if (!model.interfaceNames.isEmpty()) {
            sb.append(model.isInterface ? "\n    extends " : "\n    implements ");
            // Names after the first follow a comma and each start a new line indented eight
            // spaces.
            for (int i = 0; i < model.interfaceNames.size(); i++) {
                if (i > 0) {
                    sb.append(",\n        ");
                }
                sb.append(model.interfaceNames.get(i));
            }
        }
        sb.append('\n');

        // A section with no entries gets no header at all.
        if (!model.fields.isEmpty()) {
            appendHeader(sb, "Fields");
            for (ClassDescriptor.FieldInfo field : model.fields) {
                sb.append("    ");
                appendModifiers(sb, field.modifiers);
                // E.g. "    private int count;", with the modifier part dimmed.
                sb.append(field.typeName).append(' ').append(field.name).append(";\n");
            }
        }

        if (!model.methods.isEmpty()) {
            appendHeader(sb, "Methods");
            for (ClassDescriptor.MethodInfo method : model.methods) {
                sb.append("    ");
                appendModifiers(sb, method.modifiers);
                // Parameters show types only, e.g. "    public void run(int, String);".
                sb.append(method.returnType).append(' ').append(method.name).append('(');
                for (int i = 0; i < method.parameterTypes.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(method.parameterTypes[i]);
                }
                sb.append(");\n");
            }
        }

        textView.setText(sb);
    }
}
