/*
 * Gives activities a fixed setup sequence and a lifecycle registry that it moves through states
 * itself. onCreate runs super, takes the registry from getLifecycle, marks it CREATED, then calls
 * the subclass hooks in order: views, shared fonts, toolbar, data, listeners. onStart, onResume
 * and onDestroy each set the matching state before handing on to the platform.
 */
package app.base;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.map.TypefaceHelper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that drives its own lifecycle registry
 * and acts as a LifecycleOwner.
 */
public abstract class BaseActivity extends AppCompatActivity implements LifecycleOwner {

  /**
   * Shared by getLifecycle and the lifecycle callbacks below; null until getLifecycle first runs.
   */
  public LifecycleRegistry lifecycleRegistry = null;

  /**
   * Created lazily, so getLifecycle() can be called before onCreate and still returns the same registry.
   */
  @Override
  public Lifecycle getLifecycle() {
    if (lifecycleRegistry == null) {
      lifecycleRegistry = new LifecycleRegistry(this);
    }
    return lifecycleRegistry;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getLifecycle as written returns the registry it created, so this cast holds.
    this.lifecycleRegistry = (LifecycleRegistry) getLifecycle();
    lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    // Fonts are applied after initViews so they reach whatever views initViews has set up.
    initViews();
    TypefaceHelper.applyFontsToActivity(this);
    initToolbar();
    initData();
    initListeners();
  }

  @Override
  public void onDestroy() {
    lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    super.onResume();
  }

  @Override
  public void onStart() {
    lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    super.onStart();
  }

  public abstract void initViews();
  public abstract void initListeners();
  public abstract void initData();
  public abstract void initToolbar();

}
