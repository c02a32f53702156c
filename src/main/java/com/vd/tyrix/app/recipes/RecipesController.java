/*
 * Manages the saved recipes and starts their runs. showRecipes opens a modal list whose buttons
 * open editRecipe and editStep as nested modal dialogs, and after every change the whole list is
 * written back to RecipePreferences. A run first resolves the recipe into a RecipeRunPlan, using
 * the selection supplier and the other panel's location. It then hands the plan to RecipeRunner on
 * the ActivityProgressExecutor, whose result callback shows the status and report. One SecretStore
 * instance is used by editStep to save stored passwords and is also given to the runner.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.operations.ActivityProgressExecutor;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;
import com.vd.tyrix.operations.recipes.Recipe;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.settings.storage.RecipePreferences;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * Commands &gt; Recipes...: the saved recipes with add, edit, remove and run. A run starts from the
 * active panel's marked entries (or the entry at the cursor) and writes into the other panel where
 * a step says so; it runs in the background with a progress dialog that can cancel it, then shows
 * its report and refreshes the panels.
 */
public final class RecipesController {
    private final JFrame frame;
    private final AppDialogService dialogService;
    /**
     * Asked at run time, not at construction, so each run uses whatever is selected then; null or
     * empty stops the run.
     */
    private final Supplier<List<FileItem>> selection;
    /**
     * Also read per run; its location becomes the target of steps aimed at the other panel.
     */
    private final Supplier<PanelLocation> otherLocation;
    private final Consumer<String> statusSink;
    /**
     * One store for the controller's lifetime, so a password saved while editing a step goes into
     * the same store the runner holds.
     */
    private final SecretStore secretStore = new SecretStore();
    private final RecipeRunner runner;
    private final ActivityProgressExecutor<RecipeRunResult> executor;

    /**
     * conflictPrompt asks the user when a step's conflict policy is ASK.
     */
    public RecipesController(JFrame frame, JToolBar toolBar, AppDialogService dialogService,
                             TransferBandwidthLimiter bandwidthLimiter, EntryConflictResolver conflictPrompt,
                             Supplier<List<FileItem>> selection, Supplier<PanelLocation> otherLocation,
                             Runnable refreshPanels, Consumer<String> statusSink) {
        this.frame = frame;
        this.dialogService = dialogService;
        this.selection = selection;
        this.otherLocation = otherLocation;
        this.statusSink = statusSink;
        // Built once and reused by every run started from this controller.
        runner = new RecipeRunner(frame, null, null, bandwidthLimiter, secretStore, dialogService, conflictPrompt);
        // A failed run is shown as an error message dialog, using the title the executor passes
        // with the error; refreshPanels goes to the executor and is not called here.
        executor = new ActivityProgressExecutor<>(frame, toolBar, refreshPanels,
                (title, error) -> dialogService.showMessage(frame, error.getMessage(), title, JOptionPane.ERROR_MESSAGE));
        // Only cancellation is handled: a cancelled run puts a note on the status bar and shows no
        // report.
        executor.setExecutionListener(new ActivityProgressExecutor.ExecutionListener<>() {
            @Override
            public void onCancelled(boolean wasBackgrounded) {
                statusSink.accept(I18n.tr("dialog.operation_cancelled"));
            }
        });
    }

    /**
     * Shows the saved recipes; every change is saved at once.
     */
    public void showRecipes() {
        DefaultListModel<Recipe> recipes = new DefaultListModel<>();
        // The model is a working copy of the stored list, and save writes its current contents and
        // order back in full.
        recipes.addAll(RecipePreferences.getRecipes());
        JList<Recipe> list = new JList<>(recipes);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(renderer((Recipe recipe) -> I18n.tr("recipe.dialog.recipe_row", recipe.name(), recipe.steps().size())));
        // Selecting the first row lets Edit or Run act at once; on an empty list index 0 selects
        // nothing.
        list.setSelectedIndex(0);
        JDialog dialog = new JDialog(frame, I18n.tr("recipe.dialog.title"), true);
        // Collections.list copies the model's elements into a new list before it is stored.
        Runnable save = () -> RecipePreferences.setRecipes(Collections.list(recipes.elements()));
        JButton add = button("recipe.dialog.add", () -> {
            // A new, empty recipe goes through the same editor; null from a cancel or a blank name
            // adds nothing.
            Recipe recipe = editRecipe(dialog, new Recipe("", List.of()));
            if (recipe != null) {
                recipes.addElement(recipe);
                // The new row is selected so that a following Edit or Run acts on it.
                list.setSelectedIndex(recipes.size() - 1);
                save.run();
            }
        });
        JButton edit = button("recipe.dialog.edit", () -> {
            int index = list.getSelectedIndex();
            // With no selection the editor does not open; an edited recipe replaces the old one at
            // the same position.
            Recipe recipe = index < 0 ? null : editRecipe(dialog, recipes.get(index));
            if (recipe != null) {
                recipes.set(index, recipe);
                save.run();
            }
        });
        JButton remove = button("recipe.dialog.remove", () -> {
            int index = list.getSelectedIndex();
            // The confirmation is asked only when a row is selected, thanks to the short-circuit.
            if (index >= 0 && dialogService.confirm(dialog, I18n.tr("recipe.dialog.remove_confirm",
                    recipes.get(index).name()), I18n.tr("recipe.dialog.title"))) {
                recipes.remove(index);
                save.run();
            }
        });
        JButton run = button("recipe.dialog.run", () -> {
            Recipe recipe = list.getSelectedValue();
            if (recipe != null) {
                // The list dialog closes first; the run then reports through the status bar and
                // its own text dialog.
                dialog.dispose();
                run(recipe);
            }
        });
        JButton close = button("recipe.dialog.close", dialog::dispose);
        // The dialog is modal, so this call returns only after it has been closed.
        showDialog(dialog, null, new JScrollPane(list), DialogUi.buttonRow(add, edit, remove, run, close), list);
    }

    /**
     * Resolves the recipe for the current selection and the other panel and runs it.
     */
    private void run(Recipe recipe) {
        List<FileItem> sources = selection.get();
        // Nothing is resolved or started without a source, and the error goes to the status bar,
        // not to a dialog.
        if (sources == null || sources.isEmpty()) {
            statusSink.accept(I18n.tr("error.no_selection"));
            return;
        }
        // The plan copies the selection, so later changes in the panels do not alter the run's
        // sources.
        RecipeRunPlan plan = RecipeRunPlan.resolve(recipe, sources, otherLocation.get());
        String title = I18n.tr("recipe.run_title", recipe.name());
        // The runner gets executor::updateProgress as its progress sink; the callback takes the
        // RecipeRunResult and uses its status both on the status bar and as the report dialog's
        // title.
        executor.run(() -> runner.run(plan, executor::updateProgress, null), title, title,
                I18n.tr("recipe.error_title", recipe.name()), true, result -> {
                    statusSink.accept(result.status());
                    dialogService.showText(frame, result.report(), result.status(), JOptionPane.INFORMATION_MESSAGE);
                });
    }

    /**
     * A recipe's name and its steps, which can be added, edited and removed; null on cancel or
     * when the name is left blank.
     */
    private Recipe editRecipe(Component parent, Recipe recipe) {
        JTextField name = new JTextField(recipe.name(), 30);
        DefaultListModel<RecipeStep> steps = new DefaultListModel<>();
        steps.addAll(recipe.steps());
        JList<RecipeStep> list = new JList<>(steps);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The row number is looked up in the model each time a row is painted, so the rows
        // renumber after a step is added or removed.
        list.setCellRenderer(renderer((RecipeStep step) -> I18n.tr("recipe.dialog.step_row", steps.indexOf(step) + 1,
                label("recipe.step_type.", step.type()), label("recipe.source.", step.source()),
                label("recipe.target.", step.target()))));
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("recipe.dialog.edit_title"),
                JDialog.DEFAULT_MODALITY_TYPE);
        // An array so the OK lambda can set the flag; Cancel, Escape or closing the window leave
        // it false.
        boolean[] accepted = new boolean[1];
        JButton add = button("recipe.dialog.add_step", () -> {
            // Each new step starts from the defaults of a COPY step.
            RecipeStep step = editStep(dialog, RecipeStep.defaults(RecipeStepType.COPY));
            if (step != null) {
                steps.addElement(step);
            }
        });
        JButton edit = button("recipe.dialog.edit_step", () -> {
            int index = list.getSelectedIndex();
            RecipeStep step = index < 0 ? null : editStep(dialog, steps.get(index));
            if (step != null) {
                steps.set(index, step);
            }
        });
        JButton remove = button("recipe.dialog.remove_step", () -> {
            if (list.getSelectedIndex() >= 0) {
                steps.remove(list.getSelectedIndex());
            }
        });
        JButton ok = button("recipe.dialog.ok", () -> {
            accepted[0] = true;
            dialog.dispose();
        });
        JButton cancel = button("recipe.dialog.cancel", dialog::dispose);
        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        header.add(new JLabel(I18n.tr("recipe.dialog.name")));
        header.add(name);
        // Blocks until the modal editor closes; the name field gets the first focus.
        showDialog(dialog, header, new JScrollPane(list), DialogUi.buttonRow(add, edit, remove, ok, cancel), name);
        // Steps changed in a cancelled editor are lost with the model, and a blank name discards
        // even an accepted edit.
        if (!accepted[0] || name.getText().isBlank()) {
            return null;
        }
        // The name is trimmed, so "  Backup " is stored as "Backup".
        return new Recipe(name.getText().trim(), Collections.list(steps.elements()));
    }

    /**
     * A step's type, source, target and fields in one form; null on cancel. A password typed for
     * a stored secret is saved under the step's key.
     */
    private RecipeStep editStep(Component parent, RecipeStep step) {
        JComboBox<RecipeStepType> type = combo(RecipeStepType.values(), step.type(), "recipe.step_type.");
        JComboBox<RecipeStep.Source> source = combo(RecipeStep.Source.values(), step.source(), "recipe.source.");
        JComboBox<RecipeStep.Target> target = combo(RecipeStep.Target.values(), step.target(), "recipe.target.");
        JComboBox<RecipeConflictPolicy> conflict = combo(RecipeConflictPolicy.values(), step.conflictPolicy(), "recipe.conflict.");
        JTextField nameTemplate = new JTextField(step.nameTemplate(), 24);
        JTextField renameTemplate = new JTextField(step.renameTemplate(), 24);
        JComboBox<ArchiveFormat> format = new JComboBox<>(ArchiveFormat.values());
        format.setSelectedItem(step.archiveFormat());
        // Archive formats show their default extension instead of a translated label.
        format.setRenderer(renderer(ArchiveFormat::defaultExtension));
        JComboBox<ArchiveCompressionMethod> method = combo(ArchiveCompressionMethod.values(), step.compressionMethod(), "recipe.method.");
        JComboBox<ArchiveCompressionLevel> level = combo(ArchiveCompressionLevel.values(), step.compressionLevel(), "recipe.level.");
        JComboBox<ArchiveEncryption> encryption = combo(ArchiveEncryption.values(), step.encryption(), "recipe.encryption.");
        JComboBox<RecipeSecretMode> secretMode = combo(RecipeSecretMode.values(), step.secretMode(), "recipe.secret.");
        JPasswordField storedPassword = new JPasswordField(24);
        JTextField timestamp = new JTextField(step.timestamp(), 24);
        JCheckBox includeContents = new JCheckBox(I18n.tr("recipe.field.include_contents"), step.includeDirectoryContents());
        JCheckBox permanentDelete = new JCheckBox(I18n.tr("recipe.field.permanent_delete"), step.permanentDelete());
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 4));
        // fields and labels are parallel arrays: the label at each index names the field at the
        // same index, so both must change together.
        JComponent[] fields = {type, source, target, conflict, nameTemplate, renameTemplate, format, method, level,
                encryption, secretMode, storedPassword, timestamp};
        String[] labels = {"type", "source", "target", "conflict", "name_template", "rename_template", "format",
                "method", "level", "encryption", "secret_mode", "stored_password", "timestamp"};
        for (int index = 0; index < fields.length; index++) {
            form.add(new JLabel(I18n.tr("recipe.field." + labels[index])));
            form.add(fields[index]);
        }
        // The two checkboxes carry their own text and together fill one row.
        form.add(includeContents);
        form.add(permanentDelete);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        JTextArea help = new JTextArea(I18n.tr("recipe.dialog.step_help"), 3, 40);
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        help.setEditable(false);
        help.setOpaque(false);
        content.add(help, BorderLayout.NORTH);
        content.add(form, BorderLayout.CENTER);
        // Cancel or closing the dialog returns null before any secret is saved.
        if (JOptionPane.showConfirmDialog(parent, content, I18n.tr("recipe.dialog.step_title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        boolean stored = secretMode.getSelectedItem() == RecipeSecretMode.STORED;
        // A STORED step keeps its existing key, and only a blank one gets a new random UUID; other
        // modes keep whatever key the step had.
        String secretKey = stored && step.secretKey().isBlank() ? UUID.randomUUID().toString() : step.secretKey();
        // An empty password field leaves the saved secret as it is, so editing other fields of the
        // step does not erase it.
        if (stored && storedPassword.getPassword().length > 0) {
            secretStore.save(secretKey, new String(storedPassword.getPassword()));
        }
        // Text fields are trimmed, and a new step is built from the form for the caller to put in
        // place of the old one.
        return new RecipeStep((RecipeStepType) type.getSelectedItem(), (RecipeStep.Source) source.getSelectedItem(),
                (RecipeStep.Target) target.getSelectedItem(), (RecipeConflictPolicy) conflict.getSelectedItem(),
                nameTemplate.getText().trim(), renameTemplate.getText().trim(), (ArchiveFormat) format.getSelectedItem(),
                (ArchiveCompressionMethod) method.getSelectedItem(), (ArchiveCompressionLevel) level.getSelectedItem(),
                (ArchiveEncryption) encryption.getSelectedItem(), (RecipeSecretMode) secretMode.getSelectedItem(),
                secretKey, timestamp.getText().trim(), includeContents.isSelected(), permanentDelete.isSelected());
    }

    private void showDialog(JDialog dialog, Component header, Component center, Component buttons,
                            Component initialFocus) {
        // The header may be null, as it is for the recipe list.
        dialog.setContentPane(DialogUi.contentPanel(header, center, buttons));
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        FocusSupport.installDialogFocus(dialog, () -> initialFocus);
        DialogUi.applyDialogChrome(dialog);
        // Set before pack, because pack enlarges the window to its minimum size when it comes out
        // smaller.
        dialog.setMinimumSize(new Dimension(520, 320));
        dialog.pack();
        // Centred over the owner once its size is known, then fitToScreen keeps it on screen.
        dialog.setLocationRelativeTo(dialog.getOwner());
        DialogUi.fitToScreen(dialog);
        // Both callers pass modal dialogs, so this blocks until the dialog is disposed.
        dialog.setVisible(true);
    }

    private static JButton button(String key, Runnable action) {
        JButton button = new JButton(I18n.tr(key));
        button.addActionListener(event -> action.run());
        return button;
    }

    private static <E extends Enum<E>> JComboBox<E> combo(E[] values, E selected, String keyPrefix) {
        JComboBox<E> combo = new JComboBox<>(values);
        combo.setSelectedItem(selected);
        // The label key is the prefix plus the lower-cased constant name: prefix recipe.conflict.
        // and constant ASK give recipe.conflict.ask.
        combo.setRenderer(renderer((E value) -> label(keyPrefix, value)));
        return combo;
    }

    private static String label(String keyPrefix, Enum<?> value) {
        return I18n.tr(keyPrefix + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A list renderer that shows each value as text.
     */
    private static <T> DefaultListCellRenderer renderer(Function<T, String> text) {
        return new DefaultListCellRenderer() {
            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                          boolean focused) {
                // A null value, as for a combo with nothing selected, is shown as an empty string;
                // the cast is unchecked, so the function must accept whatever the list holds.
                return super.getListCellRendererComponent(list, value == null ? "" : text.apply((T) value), index,
                        selected, focused);
            }
        };
    }
}
