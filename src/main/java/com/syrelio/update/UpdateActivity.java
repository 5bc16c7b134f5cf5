package com.syrelio.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Builds its layout in code and keeps no update state of its own; everything shown comes from the
 * shared Updater through render.
 */
public final class UpdateActivity extends Activity {
  Updater updater;
  TextView details, status;
  ProgressBar progress;
  Button check, download, install, cancel;
  boolean autoInstall;

  /**
   * Stored once so that unlisten receives the same Runnable instance that listen registered.
   */
  final Runnable render = this::render;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    updater = Updater.get(this);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (getResources().getDisplayMetrics().density * 24);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.rgb(18, 24, 36));
    scroll.addView(root);
    setContentView(scroll);

    text(root, "Configurações · Atualizações", 24);
    details = text(root, "", 18);
    status = text(root, "", 18);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress);
    check = button(root, "Verificar atualizações", () -> updater.check(true, null));
    download = button(root, "Atualizar agora", () -> {
      // Set before the download starts so render installs the file as soon as it exists.
      autoInstall = true;
      updater.download();
    });
    install = button(root, "Instalar", () -> updater.install(this));
    cancel = button(root, "Cancelar download", () -> updater.cancel());
    button(root, "Voltar", () -> finish());
    render();
    // Launching with the "download" extra behaves like pressing the update button.
    if (getIntent().getBooleanExtra("download", false)) {
      autoInstall = true;
      updater.download();
    }
  }

  TextView text(LinearLayout root, String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.WHITE);
    view.setPadding(0, 8, 0, 12);
    root.addView(view);
    return view;
  }

  Button button(LinearLayout root, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setFocusable(true);
    button.setOnClickListener(ignored -> action.run());
    root.addView(button, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    return button;
  }

  void render() {
    // Skips the call until onCreate has built the views.
    if (details == null) return;
    details.setText("Versão instalada: " + updater.installedName + " (" + updater.installedCode
        + ")\nÚltima verificação: " + (updater.checked == 0 ? "Nunca" : DateFormat.getDateTimeInstance().format(new Date(updater.checked)))
        + (updater.release == null ? "" : "\n" + updater.description()));
    status.setText(updater.status);
    progress.setVisibility(updater.downloading ? View.VISIBLE : View.GONE);
    // Negative progress shows an indeterminate bar; setProgress is clamped to 0 for that case.
    progress.setIndeterminate(updater.progress < 0);
    progress.setProgress(Math.max(0, updater.progress));
    check.setEnabled(!updater.downloading);
    download.setVisibility(updater.available && !updater.file.exists() ? View.VISIBLE : View.GONE);
    download.setEnabled(!updater.downloading && !updater.checking);
    install.setVisibility(updater.file.exists() ? View.VISIBLE : View.GONE);
    cancel.setVisibility(updater.downloading ? View.VISIBLE : View.GONE);
    // The flag is cleared before installing so repeated renders cannot start the install twice.
    if (autoInstall && !updater.downloading && updater.file.exists()) {
      autoInstall = false;
      updater.install(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listens only while resumed; the immediate render picks up anything that changed while
    // paused.
    updater.listen(render);
    render();
  }

  @Override
  protected void onPause() {
    updater.unlisten(render);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Every activity result is passed on to the Updater unfiltered.
    updater.result(request, result);
  }
}
