package com.vd.tyrix.app.recipes;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

/**
 * Fills name templates: {name} is an entry's name without its extension, {ext} the extension with
 * its dot (empty for folders and names without one), {index} the number, {date} today as
 * yyyy-MM-dd. A blank template means "{name}".
 */
final class RecipeTemplateRenderer {
    private RecipeTemplateRenderer() {
    }

    static String render(String template, FileItem item, int index) {
        String text = template == null || template.isBlank() ? "{name}" : template;
        String extension = item.extension() == null ? "" : "." + item.extension();
        String name = item.fileName().substring(0, item.fileName().length() - extension.length());
        return text.replace("{name}", name)
                .replace("{ext}", extension)
                .replace("{index}", String.valueOf(index))
                .replace("{date}", LocalDate.now().toString());
    }

    /**
     * Renders from the first source with counter as {index}; a template without {index} gets
     * " (counter)" appended from the second counter on, so each counter gives another name.
     */
    static String renderForFirst(String template, List<FileItem> sources, int counter) throws IOException {
        if (sources.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        String rendered = render(template, sources.get(0), counter);
        boolean counted = template != null && template.contains("{index}");
        return counted || counter == 1 ? rendered : rendered + " (" + counter + ")";
    }
}
