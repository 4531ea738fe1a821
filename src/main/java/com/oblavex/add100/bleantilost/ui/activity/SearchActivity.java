/*
 * Shows an avatar for each bound device that reports a distance gap, and drops it when that device
 * disconnects. allGaps is keyed by device MAC and is the same map handed to sreachView, so changes
 * to it reach the view, which is then re-laid out or redrawn. On start an OnSerachEvent with
 * status START is posted, and on destroy one with STOP, before the activity unregisters from
 * EventBus.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.bean.SearchViewBean;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.FollowGapEvent;
import com.oblavex.add100.bleantilost.event.OnSerachEvent;
import com.oblavex.add100.bleantilost.ui.view.MyAvatarView;
import com.oblavex.add100.bleantilost.ui.view.SreachView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity {

    private SreachView sreachView;
    private TextView distance;
    /**
     * This exact map instance is shared with sreachView through setGaps, so it must be changed in
     * place, never replaced.
     */
    private Map<String,SearchViewBean> allGaps=new HashMap<>();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
        // The register call in onCreate is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.search_title);
        head.right_tv.setVisibility(View.GONE);
        sreachView = (SreachView) findViewById(R.id.search);
        sreachView.setGaps(allGaps);
        OnSerachEvent event = new OnSerachEvent();
        // START is posted when the screen opens; onDestroy posts STOP.
        event.setStatue(OnSerachEvent.START);
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowGapEvent(FollowGapEvent event) {
        // The first event for a MAC builds the bean and its avatar view; later events for that MAC
        // only update the gap.
        SearchViewBean bean=allGaps.get(event.getDeviceAdress());
        if(bean==null){
            // Maps the MAC to its bound device, then parses the device's bound pet id string to
            // load the pet and its photo.
            BindDevice device = BindDeviceDao.queryByMac(event.getDeviceAdress());
            Pet pet = PetDao.findById(Integer.parseInt(device.getBindPetId()));
            bean=new SearchViewBean();
            bean.setGap((int) event.getGap());
            bean.setMac(event.getDeviceAdress());
            // Images are decoded for a 60 by 60 target to keep the avatar bitmaps small.
            ImageSize imageSize=new ImageSize(60,60);
            Bitmap bitmap=ImageLoader.getInstance().loadImageSync("file://"+pet.getImagePath(),imageSize);
            // If the pet photo cannot be loaded, a bundled drawable is used in its place.
            if(bitmap==null){
                bitmap=ImageLoader.getInstance().loadImageSync("drawable://2130837611",imageSize);
            }
            MyAvatarView avatarView=new MyAvatarView(this);
            avatarView.setBitmap(bitmap);
            // The bean is set as the view's tag, linking this avatar to its MAC and gap data.
            avatarView.setTag(bean);
            // The avatar is added with fixed 100 by 100 pixel layout params.
            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(100, 100);
            sreachView.addView(avatarView, params);
            if(bitmap==null){
                bitmap=ImageLoader.getInstance().loadImageSync("drawable://2130837666",imageSize);
            }
            bean.setBitmap(bitmap);
        }
        // The gap is truncated to an int, so for example 3.7 becomes 3.
        bean.setGap((int) event.getGap());
        allGaps.put(event.getDeviceAdress(),bean);
        // requestLayout makes sreachView lay out its avatars again using the updated gaps.
        sreachView.requestLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectChange(ConnectStateEvent event) {
        if (event.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect the device is dropped from both the map and the view by MAC; other
            // states only trigger a redraw.
            allGaps.remove(event.getDevice().getAddress());
            sreachView.removePet(event.getDevice().getAddress());
        }
        sreachView.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OnSerachEvent event = new OnSerachEvent();
        event.setStatue(OnSerachEvent.STOP);
        EventBus.getDefault().post(event);
        EventBus.getDefault().unregister(this);
    }
}
