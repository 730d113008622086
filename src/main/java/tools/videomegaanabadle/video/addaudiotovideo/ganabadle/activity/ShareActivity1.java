package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.R;

/** Shows the saved file and shares it with other apps. */
public class ShareActivity1 extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share);

        final File file = new File(getIntent().getStringExtra("song"));
        final String type = getIntent().getIntExtra("isMP3", 0) == 1 ? "audio/*" : "video/*";
        ((TextView) findViewById(R.id.share_file_name)).setText(file.getName());
        // Leaving this screen closes the editor too.
        setResult(RESULT_OK);

        findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A file:// Uri is refused from targetSdk 24 on, so the file goes as a content Uri.
                Uri uri = FileProvider.getUriForFile(ShareActivity1.this, getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
    }
}
