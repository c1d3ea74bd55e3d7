package app.base;

import android.os.Bundle;

import d.n.f_2;
import d.n.j_2;
import d.n.k_2;

import app.map.TypefaceHelper;

import d.b.k.c_2;

/**
 * Base activity that drives its own lifecycle registry
 * and acts as a LifecycleOwner.
 */
public abstract class BaseActivity extends c_2 implements j_2 {

  public k_2 lifecycleRegistry = null;

  /**
   * Created lazily, so a() can be called before onCreate and still returns the same registry.
   */
  @Override
  public f_2 a() {
    if (lifecycleRegistry == null) {
      lifecycleRegistry = new k_2(this);
    }
    return lifecycleRegistry;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.lifecycleRegistry = (k_2) a();
    // Subclass setup order is fixed: views, fonts, toolbar, data, then listeners. Fonts are
    // applied after initViews, so views must already exist by then.
    lifecycleRegistry.d(f_2.b.CREATED);
    initViews();
    TypefaceHelper.applyFontsToActivity(this);
    initToolbar();
    initData();
    initListeners();
  }

  @Override
  public void onDestroy() {
    // The state is marked before super, so observers see DESTROYED while the activity is still
    // intact.
    lifecycleRegistry.d(f_2.b.DESTROYED);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    lifecycleRegistry.d(f_2.b.RESUMED);
    super.onResume();
  }

  @Override
  public void onStart() {
    lifecycleRegistry.d(f_2.b.STARTED);
    super.onStart();
  }

  public abstract void initViews();
  public abstract void initListeners();
  public abstract void initData();
  public abstract void initToolbar();

}
