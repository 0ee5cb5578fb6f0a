/*
 * Builds a maximized dialog whose header comes from the subclass title and whose body shows the
 * asset the subclass names in an AssetTextLayout, with a menu whose single action closes it.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.widget.LinearLayout;

import items.ItemGroup;

public abstract class AssetDialog extends ActionBarDialog {
    public AssetDialog(Context context) {
        super(context, DialogType.DEFAULT);
        setMaximized(true);

        // createMenuModel, getTitle and getAssetName all run inside this constructor, so overrides
        // execute before the subclass's own field initializers have run.
        setMenuModel(createMenuModel());

        setHeader(getTitle());

        LinearLayout content = getDefaultContentLayout();
        AssetTextLayout assetTextLayout = new AssetTextLayout(context);
        assetTextLayout.setAsset(getAssetName());
        content.addView(assetTextLayout);
    }

    protected ItemGroup createMenuModel() {
        return new SingleActionMenuModel(getContext()) {
            @Override
            public void performAction() {
                AssetDialog.this.dismiss();
            }
        };
    }

    protected abstract String getAssetName();

    protected abstract CharSequence getTitle();
}
