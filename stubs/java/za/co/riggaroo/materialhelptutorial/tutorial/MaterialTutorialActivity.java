// Stand-in for the material help tutorial library (za.co.riggaroo.materialhelptutorial): shows the slides
// of the "tutorial_items" extra one after another (title, image, text on the slide's background colour)
// with a "Next" button, "Done" on the last; after the last it sets RESULT_OK and finishes. Views are
// built in code.
package za.co.riggaroo.materialhelptutorial.tutorial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.riggaroo.materialhelptutorial.TutorialItem;

public class MaterialTutorialActivity extends Activity {
    public static final String MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS = "tutorial_items";
    private static final String STATE_POSITION = "tutorial_position";

    private ArrayList<TutorialItem> mItems;
    private int mPosition;
    private LinearLayout mRoot;
    private TextView mTitle;
    private ImageView mImage;
    private TextView mText;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = getIntent().getParcelableArrayListExtra(MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS);
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mPosition = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_POSITION, 0);

        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitle = newText(24);
        mImage = new ImageView(this);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mText = newText(16);
        mButton = new Button(this);
        mButton.setOnClickListener(v -> next());

        mRoot.addView(mTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mRoot.addView(mImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mRoot.addView(mText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mRoot.addView(mButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(mRoot);

        if (mPosition >= mItems.size()) {
            done();
        } else {
            showSlide();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPosition);
    }

    private TextView newText(int sizeSp) {
        TextView view = new TextView(this);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        return view;
    }

    private void showSlide() {
        TutorialItem item = mItems.get(mPosition);
        mRoot.setBackgroundColor(item.getBackgroundColorRes() != 0
                ? getResources().getColor(item.getBackgroundColorRes()) : Color.BLACK);
        mTitle.setText(item.getTitleRes() != 0 ? getString(item.getTitleRes()) : "");
        mText.setText(item.getTextRes() != 0 ? getString(item.getTextRes()) : "");
        if (item.getBackImageRes() != 0) {
            mImage.setBackgroundResource(item.getBackImageRes());
        } else {
            mImage.setBackground(null);
        }
        if (item.getImageRes() != 0) {
            mImage.setImageResource(item.getImageRes());
        } else {
            mImage.setImageDrawable(null);
        }
        mButton.setText(mPosition == mItems.size() - 1 ? "Done" : "Next");
    }

    private void next() {
        mPosition++;
        if (mPosition >= mItems.size()) {
            done();
        } else {
            showSlide();
        }
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
