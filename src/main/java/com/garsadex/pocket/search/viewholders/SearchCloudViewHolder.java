/*
 * Shows one cloud-file search hit as a row with a type icon and the highlighted plain-text
 * content. bind sets the text, and bindWithWorker adds the icon: a thumbnail for images, a type
 * icon otherwise. A click opens either an image viewer over the paths collected through
 * addImagePaths or a file detail screen.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.search.vo.SearchCloudLineVo;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.ClipboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchCloudViewHolder extends BaseSearchViewHolder<SearchCloudLineVo> {

	public ImageView fileIcon;
	public TextView fileName;
	
	/**
	 * Grows with each call to addImagePaths and is never cleared here. The image viewer opens at
	 * the clicked file's index in this list.
	 */
	public ArrayList<String> imagePaths = new ArrayList<String>();

	public SearchCloudViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void initViews(View view) {
		View sectionView = view.findViewById(R.id.section_view);
		sectionView.setVisibility(View.GONE);
		//隐藏图标
		View rightContainer = view.findViewById(R.id.right_container);
		rightContainer.setVisibility(View.GONE);
		
		fileIcon = (ImageView) view.findViewById(R.id.img_file_type);
		fileName = (TextView) view.findViewById(R.id.txt_file_name);

	}

	public void addImagePaths(List<String> paths) {
		// A null list counts as empty, so nothing is added.
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		imagePaths.addAll(paths);
	}

	public void bind(SearchCloudLineVo t, String keyword) {
		super.bind(t, keyword);

		String content = RichTextParser.toPlainText(t.content);
		ClipboardUtils.setHighlightText(fileName, content, keyword);
	}

	public void bindWithWorker(SearchCloudLineVo t, String keyword, ImageLoader worker) {
		super.bindWithWorker(t, keyword, worker);
		// With no attachment, the icon keeps whatever an earlier bind set.
		if (t.attachment != null) {
			switch (t.fileType) {
			case IMG:
				// Image rows load a small thumbnail from the attachment value through the loader
				// passed in.
				PictureInfo pi = PictureInfo.newImageSmall(t.attachment.value, false);
				worker.loadImage(pi, fileIcon);
				break;
			default:
				fileIcon.setImageResource(FileIcons.getIconRes(t.fileType));
				break;
			}
		}
	}

	@Override
	public void onItemClick(SearchCloudLineVo t, String keyword) {
		if (t.fileType == FileIcons.ContentKind.IMG) {
			if (t.attachment != null) {
				String filePath = t.attachment.value;
				// indexOf returns -1 when the clicked path was never added, and the viewer then
				// opens at position 0.
				int pos = imagePaths.indexOf(filePath);
				File f = ImageLoader.getCacheFile(t.attachment.value);
				// The viewer opens only if the item has a positive server id or a cached copy
				// exists locally. Otherwise the click does nothing.
				if (t.serverId > 0 || (f != null && f.exists())) {
					IntentLauncher.CommonNavigator.openImageShowPos(itemView.getContext(), imagePaths, true,
							(pos == -1) ? 0 : pos);
					if (itemView.getContext() instanceof Activity) {
						AndroidUtils.applyEnterAnimation((Activity) itemView.getContext());
					}
				}
			}
		} else if (t.fileType == FileIcons.ContentKind.VIDEO) {
			// Video and all other kinds open the same detail screen with the attachment and file
			// id.
			IntentLauncher.startFileDetailWithCloudId(itemView.getContext(), t.attachment, t.fileId);
		} else {
			IntentLauncher.startFileDetailWithCloudId(itemView.getContext(), t.attachment, t.fileId);
		}
	}
}
