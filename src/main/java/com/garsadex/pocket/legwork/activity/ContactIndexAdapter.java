/*
 * Draws contact rows for an indexed list: each row gets a picture, name, department and post, a
 * section header and divider from the base class, and an optional delete control that slides the
 * row open. Subclasses supply getContact, and getView, getSectionLetter and hasEmptyAcronym all
 * read contacts through it by position. getView calls pictureLoader without a null check, so
 * setImageLoader has to run before any row is drawn. setDeleteMode shows or hides the delete icon
 * on every row and redraws. A confirmed delete removes the contact from dataList, redraws, then
 * tells onDeleteListener.
 */
package com.garsadex.pocket.legwork.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.adapters.IndexerAdapter;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.swipelib2.SwipeItem;

import java.util.List;

public abstract class ContactIndexAdapter<T> extends IndexerAdapter {
    private ImageLoader pictureLoader;
    /**
     * Row last opened through its delete icon; it is closed before another row opens, and is not
     * cleared when that row is deleted or recycled.
     */
    private SwipeItem openSwipeItem;
    private boolean swipeEnabled = false;

    public ContactIndexAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public void setImageLoader(ImageLoader loader) {
        pictureLoader = loader;
        // The provider wraps dataList, so the picture for a position comes from that contact's
        // thumbLabel; a null contact gives a null label.
        this.pictureLoader.setPictureProvider(new ContactLabelPictureProvider<Contact>(dataList) {
            @Override
            public String getLabel(Contact t) {
                return t != null ? t.thumbLabel : null;
            }
        });
    }

    @Override
    public void setDeleteMode(boolean enabled) {
        swipeEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactViewHolder itemHolder;

        // A new row inflates the layout and looks up its child views once, keeping them in the
        // tag; a recycled row reads them back from the tag.
        if (convertView == null) {
            itemHolder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.item_indexer_contact, parent, false);
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.txt_contact_name);
            itemHolder.headImage = (ImageView) convertView.findViewById(R.id.img_contact_head);
            itemHolder.sectionView = (TextView) convertView.findViewById(R.id.txt_sections);
            itemHolder.groupView = (TextView) convertView.findViewById(R.id.txt_contact_group);
            itemHolder.sectionContainer = (FrameLayout) convertView.findViewById(R.id.frame_section_container);
            itemHolder.dividerImage = (ImageView) convertView.findViewById(R.id.img_line);
            itemHolder.typeView = (TextView) convertView.findViewById(R.id.txt_type);
            itemHolder.deleteImage = (ImageView) convertView.findViewById(R.id.img_del);
            itemHolder.swipeItem = (SwipeItem) convertView.findViewById(R.id.swipe);
            itemHolder.privilegeDeleteView = (TextView) convertView.findViewById(R.id.privilege_item_right_delete);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ContactViewHolder) convertView.getTag();
        }

        final Contact contact = getContact(position);
        // Picture info is looked up by position in the provider's list, so that list's order must
        // match what getContact returns for the same position.
        pictureLoader.loadImage(pictureLoader.getPictureProvider().getPictureInfo(position), contact.name, itemHolder.headImage);
        itemHolder.nameView.setText(contact.getName());

        String department = contact.getDepartment();
        String post = contact.getPost();
        // Null parts become empty, so the text never reads "null"; department "Sales" with no post
        // shows "Sales " with a trailing space.
        department = department == null ? "" : department;
        post = post == null ? "" : post;
        // A recycled row may still be swiped open from its earlier position, so it is closed
        // before being rebound.
        itemHolder.swipeItem.reset();
        itemHolder.groupView.setText(department + " " + post);
        bindSection(position, itemHolder.sectionView, itemHolder.sectionContainer);
        bindDivider(position, itemHolder.dividerImage);

        if (swipeEnabled) {
            itemHolder.deleteImage.setVisibility(View.VISIBLE);
            // The listener is rebuilt on every bind, so the contact and holder it captures belong
            // to the current position.
            itemHolder.deleteImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // only one item may stay swiped open at a time
                            if (openSwipeItem != null) {
                                openSwipeItem.close();
                            }
                            itemHolder.swipeItem.open();
                            openSwipeItem = itemHolder.swipeItem;
                            // The confirm-delete button is only armed once the icon has opened
                            // this row, and it deletes the contact captured at bind time.
                            itemHolder.privilegeDeleteView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removal is by object, so it removes the first element equal
                                    // to this contact, wherever it now sits in the list.
                                    dataList.remove(contact);
                                    notifyDataSetChanged();
                                    if (onDeleteListener != null) {
                                        onDeleteListener.onDelete(contact);
                                    }
                                }
                            });
                        }
                    }
            );
        } else {
            itemHolder.deleteImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Maps a list position to a small contact picture built from a label the subclass pulls out of
     * the item; a position outside items makes get throw.
     */
    public abstract static class ContactLabelPictureProvider<T> extends ImageLoader.PictureProvider {

        private List<T> items;

        public ContactLabelPictureProvider(List<T> items) {
            this.items = items;
        }

        @Override
        public PictureInfo getPictureInfo(int position) {
            String label = getLabel(items.get(position));
            return PictureInfo.newContactSmall(label);
        }

        public abstract String getLabel(T t);
    }

    @Override
    public String getSectionLetter(int position) {
        return getContact(position).getNameAcronym();
    }

    @Override
    public boolean hasEmptyAcronym(int position) {
        // The list size is checked first, so a null list or an out-of-range position gives false
        // instead of an exception; otherwise true only for a null or empty acronym.
        return dataList != null && dataList.size() > position && TextUtils.isEmpty(getContact(position).getNameAcronym());
    }

    public abstract Contact getContact(int position);

    public class ContactViewHolder {
        TextView nameView;
        TextView sectionView;
        TextView groupView;
        FrameLayout sectionContainer;
        ImageView dividerImage;
        ImageView headImage;
        TextView typeView;
        ImageView deleteImage;

        SwipeItem swipeItem;
        TextView privilegeDeleteView;
    }
}
