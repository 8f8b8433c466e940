/*
 * When a cropped picture is ready and the team from the intent exists, the picture is saved as the
 * team's picture first. The base activity's deliver runs only after that save succeeds; without a
 * team it runs at once.
 */
package com.garsadex.pocket.roster.activity.team;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.roster.activity.ImageScaleActivity;
import com.garsadex.pocket.roster.activity.team.create.TeamNameHelper;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;

/**
 * 修改团队时裁剪头像: 裁好的图片先上传, 存为团队(extra "extra_team_group_id")的头像, 成功后才交回调用方
 */
public class ImageScaleWithSyncNewActivity extends ImageScaleActivity {

    @Override
    protected void deliver(final String fileName) {
        Group team = new GroupService().getGroup(getIntent().getLongExtra("extra_team_group_id", 0));
        // A missing extra gives id 0; when no group is found, the picture goes straight back as in
        // the base class.
        if (team == null) {
            super.deliver(fileName);
            return;
        }
        // the picture as the create step labels it (its file and hash)
        ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
        picture.setProperty(fileName);
        picture.setFileKey(FileServiceHolder.getInstance().getFileManager().getFileHash(fileName));
        team.thumbLabel = picture.toString();
        // onSaved is overridden so a successful save hands the file back instead of popping the
        // back stack; after a failure only a toast is shown, and deliver is not called.
        new TeamNameHelper(this) {
            @Override
            protected void onSaved() {
                ImageScaleWithSyncNewActivity.super.deliver(fileName);
            }
        }.saveTeam(fileName, team);
    }
}
