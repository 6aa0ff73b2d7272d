/*
 * Shows the signed-in user's mall orders as a list, optionally narrowed to one order state by the
 * "from" intent extra, and lets the user pay, delete, confirm receipt of, review or open each
 * order. Each network call runs on its own background thread, and its result comes back to
 * mUIHandler as a Message whose what code picks how storeList and the views change. storeList is
 * shared by reference with StoreInAdapter, so the handler edits it in place and then notifies the
 * adapter. Delete and confirm replies, and results from the pay and comment screens, all end in a
 * LOAD_FRESH_DATA reload of the list.
 */
package org.talrorio.ruanzhuang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.MymListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button on the title bar; every button inside a row
 * gets its own anonymous listener in StoreInAdapter.getView.
 */
public class MallOrdereAllOfMyActivity extends Activity implements OnClickListener {
  /**
   * One map per order, holding the parsed order fields plus an "order_goods" list; it is changed
   * only inside mUIHandler, which runs on the main thread, so the adapter never sees it
   * mid-update.
   */
  private List<HashMap<String, Object>> storeList;
  private StoreInAdapter storeAdapter;
  private ListView order_store_list;

  private TextView content_title, list_no_data;

  /**
   * Message codes for the handler: LOAD_INIT_DATA only fills an empty list, while LOAD_FRESH_DATA
   * replaces whatever is shown. Codes 10 and 11 carry delete and confirm replies.
   */
  private final int LOAD_INIT_DATA = 0x0001;
  private final int LOAD_FRESH_DATA = 0x0002;

  /**
   * One progress dialog shared by every request; each handler case ends by dismissing it, and its
   * message text is reset by each request before it is shown.
   */
  private ProgressDialog dialog;

  /**
   * Filled from the tapped row by the pay button just before getChoosePayMethord reads them into
   * the pay screen's extras.
   */
  private String order_id = "", trade_no = "", order_sn = "";
  private String pd_subject = "";
  private String pd_body = "";
  private String pd_price = "";

  private final static int RQF_PAY = 3;

  /**
   * Order-state key from the launching intent; null means show all orders.
   */
  private String from = null;

  /**
   * Server-side status filter sent as the "type" parameter; left empty for all orders, for
   * "tuikuan" and for any unrecognised "from" value.
   */
  private String params_str = "";

  public static class Product {
    public String subject;
    public String body;
    public String price;
  }

  @SuppressLint("HandlerLeak")
  private Handler mUIHandler = new Handler() {

    public void handleMessage(Message msg) {
      switch (msg.what) {
      case LOAD_INIT_DATA:

        // A null obj means the server reply was blank. Otherwise rows are appended only when the
        // reply has orders and nothing is shown yet: 3 parsed orders into an empty list give 3
        // rows, while an empty reply, or a reply arriving when rows already exist, only shows the
        // "no orders found" toast.
        if (msg.obj != null) {
          ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) msg.obj;
          if (!lists.isEmpty() && storeList.isEmpty()) {
            storeList.addAll(lists);
            storeAdapter.notifyDataSetChanged();
          } else {
            Toast.makeText(MallOrdereAllOfMyActivity.this, "抱歉，没有找到相关的订单", Toast.LENGTH_LONG)
                .show();
          }
          // Only an empty reply shows the no-data label here; this case never hides it, so its
          // starting visibility comes from the layout.
          if (lists.isEmpty()) {
            list_no_data.setVisibility(View.VISIBLE);
          }
        } else {
          list_no_data.setVisibility(View.VISIBLE);
        }

        if (dialog.isShowing())
          dialog.dismiss();
        break;

      case LOAD_FRESH_DATA:
        if (msg.obj != null) {
          ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) msg.obj;
          // A refresh replaces the shown orders with the new ones and hides the no-data label that
          // an earlier empty load may have shown.
          if (!lists.isEmpty()) {
            storeList.clear();
            storeList.addAll(lists);

            storeAdapter.notifyDataSetChanged();
            list_no_data.setVisibility(View.GONE);

          } else {
            // Clearing on an empty refresh keeps orders that were just deleted or moved to another
            // state from staying on screen.
            storeList.clear();
            storeAdapter.notifyDataSetChanged();

            list_no_data.setVisibility(View.VISIBLE);
            Toast.makeText(MallOrdereAllOfMyActivity.this, "抱歉，没有找到相关的订单", Toast.LENGTH_LONG)
                .show();
          }
        } else {
          // 出错
          list_no_data.setVisibility(View.VISIBLE);
        }

        if (dialog.isShowing())
          dialog.dismiss();
        break;

      // result of deleting an order
      case 10:
        // The map holds only the keys present in the reply, so a reply that was not valid JSON
        // gives an empty map and shows no toast. Status "1" means the delete succeeded and
        // triggers a full reload.
        if (msg.obj != null) {
          HashMap<String, String> map = (HashMap<String, String>) msg.obj;
          if (!map.isEmpty()) {
            Toast.makeText(MallOrdereAllOfMyActivity.this, map.get("message"), Toast.LENGTH_LONG)
                .show();
            if (map.get("status").trim().equals("1")) {
              loadOrderData(LOAD_FRESH_DATA);
            }
          }
        }
        if (dialog.isShowing())
          dialog.dismiss();
        break;

      // result of confirming an order
      case 11:
        // Same handling as the delete result, for the receipt confirmation sent by doComfirmOrder;
        // status "1" reloads the list.
        if (msg.obj != null) {
          HashMap<String, String> map = (HashMap<String, String>) msg.obj;
          if (!map.isEmpty()) {
            Toast.makeText(MallOrdereAllOfMyActivity.this, map.get("message"), Toast.LENGTH_LONG)
                .show();
            if (map.get("status").trim().equals("1")) {
              loadOrderData(LOAD_FRESH_DATA);
            }
          }
        }
        if (dialog.isShowing())
          dialog.dismiss();
        break;
      default:
        break;
      }
    };
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView; Android rejects window features requested after the content
    // is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_order_all);

    from = getIntent().getStringExtra("from");

    order_store_list = (ListView) findViewById(R.id.order_store_list);
    storeList = new ArrayList<HashMap<String, Object>>();
    storeAdapter = new StoreInAdapter(this, storeList);
    // Sets a 10-pixel gap between order rows.
    order_store_list.setDividerHeight(10);
    order_store_list.setAdapter(storeAdapter);

    findViewById(R.id.order_all_back).setOnClickListener(this);

    content_title = (TextView) findViewById(R.id.content_title);
    list_no_data = (TextView) findViewById(R.id.list_no_data);

    // Maps the entry point to a title and a server filter, e.g. "fahuo" gives params_str
    // "accepted". "tuikuan" only changes the title, so it loads the same unfiltered list as a null
    // extra.
    if (from == null) {
      content_title.setText("全部");
    } else if (from.trim().equals("fukuan")) {
      content_title.setText("待付款");
      params_str = "pending";
    } else if (from.trim().equals("fahuo")) {
      content_title.setText("待发货");
      params_str = "accepted";// 已接单
    } else if (from.trim().equals("shouhuo")) {
      content_title.setText("待收货");
      params_str = "shipped";
    } else if (from.trim().equals("comment")) {
      content_title.setText("已完成");
      params_str = "finished";
    } else if (from.trim().equals("tuikuan")) {
      content_title.setText("退款/售后");
    }

    // Created before the first load because loadOrderData shows the dialog straight away.
    dialog = new ProgressDialog(this);

    dialog.setMessage("正在加载订单信息");

    loadOrderData(LOAD_INIT_DATA);
  }

  /**
   * Shows the dialog, fetches and parses the order list on a new thread, and posts the result to
   * mUIHandler under the given code, so the same fetch serves both the first load and later
   * refreshes.
   */
  private void loadOrderData(final int code) {
    // 初始化数据
    dialog.show();

    new Thread(new Runnable() {

      @Override
      public void run() {

        Looper.prepare();

        String allData = null;

        AppData appData = (AppData) getApplicationContext();

        // The request address comes from GetRealURL using the application's AppData and endpoint
        // number 19.
        String realUrl = GetRealURL.getRealUrl(appData, 19);

        // With params_str "pending", params becomes "&type=pending"; it is appended to the URL and
        // also handed to sendPost3 as the post parameters.
        String params = "";

        if (StringUtils.isNotBlank(params_str)) {
          params = params + "&type=" + params_str;
        }

        realUrl = realUrl + params;

        allData = PostUtil.sendPost3(realUrl, params);
        Log.d("dev.tag", "allData : " + allData);

        ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();

        if (StringUtils.isNotBlank(allData)) {
          try {
            // The reply must be a JSON array of order objects. Each field is copied as a string
            // only when present, so missing fields are absent from the map rather than empty.
            JSONArray orders = new JSONArray(allData);
            for (int i = 0; i < orders.length(); i++) {
              JSONObject item = orders.getJSONObject(i);
              HashMap<String, Object> store = new HashMap<String, Object>();
              if (item.has("status")) {
                store.put("status", item.getString("status"));
              }
              if (item.has("order_id")) {
                store.put("order_id", item.getString("order_id"));
              }
              if (item.has("order_sn")) {
                store.put("order_sn", item.getString("order_sn"));
              }
              if (item.has("type")) {
                store.put("type", item.getString("type"));
              }
              if (item.has("extension")) {
                store.put("extension", item.getString("extension"));
              }
              if (item.has("seller_id")) {
                store.put("seller_id", item.getString("seller_id"));
              }
              if (item.has("seller_name")) {
                store.put("seller_name", item.getString("seller_name"));
              }
              if (item.has("buyer_id")) {
                store.put("buyer_id", item.getString("buyer_id"));
              }
              if (item.has("buyer_name")) {
                store.put("buyer_name", item.getString("buyer_name"));
              }
              if (item.has("buyer_email")) {
                store.put("buyer_email", item.getString("buyer_email"));
              }
              if (item.has("add_time")) {
                store.put("add_time", item.getString("add_time"));
              }
              if (item.has("finished_time")) {
                store.put("finished_time", item.getString("finished_time"));
              }
              if (item.has("goods_amount")) {
                store.put("goods_amount", item.getString("goods_amount"));
              }
              if (item.has("discount")) {
                store.put("discount", item.getString("discount"));
              }
              if (item.has("order_amount")) {
                store.put("order_amount", item.getString("order_amount"));
              }
              if (item.has("evaluation_status")) {
                store.put("evaluation_status", item.getString("evaluation_status"));
              }
              if (item.has("evaluation_time")) {
                store.put("evaluation_time", item.getString("evaluation_time"));
              }

              // Each goods entry becomes a string map, and the list is stored under "order_goods",
              // not "goods_list"; an order without goods_list gets no "order_goods" entry.
              if (item.has("goods_list")) {
                JSONArray goods = item.getJSONArray("goods_list");
                ArrayList<HashMap<String, String>> goods_list = new ArrayList<HashMap<String, String>>();
                for (int j = 0; j < goods.length(); j++) {
                  JSONObject goods_item = goods.getJSONObject(j);
                  HashMap<String, String> goodHashMap = new HashMap<String, String>();
                  if (goods_item.has("rec_id")) {
                    goodHashMap.put("rec_id", goods_item.getString("rec_id"));
                  }
                  if (goods_item.has("order_id")) {
                    goodHashMap.put("order_id", goods_item.getString("order_id"));
                  }
                  if (goods_item.has("goods_id")) {
                    goodHashMap.put("goods_id", goods_item.getString("goods_id"));
                  }
                  if (goods_item.has("goods_name")) {
                    goodHashMap.put("goods_name", goods_item.getString("goods_name"));
                  }
                  if (goods_item.has("spec_id")) {
                    goodHashMap.put("spec_id", goods_item.getString("spec_id"));
                  }
                  if (goods_item.has("specification")) {
                    goodHashMap.put("specification", goods_item.getString("specification"));
                  }
                  if (goods_item.has("price")) {
                    goodHashMap.put("price", goods_item.getString("price"));
                  }
                  if (goods_item.has("quantity")) {
                    goodHashMap.put("quantity", goods_item.getString("quantity"));
                  }
                  if (goods_item.has("goods_image")) {
                    goodHashMap.put("goods_image", goods_item.getString("goods_image"));
                  }
                  if (goods_item.has("evaluation")) {
                    goodHashMap.put("evaluation", goods_item.getString("evaluation"));
                  }
                  if (goods_item.has("comment")) {
                    goodHashMap.put("comment", goods_item.getString("comment"));
                  }
                  if (goods_item.has("credit_value")) {
                    goodHashMap.put("credit_value", goods_item.getString("credit_value"));
                  }
                  if (goods_item.has("is_valid")) {
                    goodHashMap.put("is_valid", goods_item.getString("is_valid"));
                  }
                  if (goods_item.has("is_aftermarket")) {
                    goodHashMap.put("is_aftermarket", goods_item.getString("is_aftermarket"));
                  }
                  goods_list.add(goodHashMap);
                }
                store.put("order_goods", goods_list);
              }
              if (item.has("shipping_fee")) {
                store.put("shipping_fee", item.getString("shipping_fee"));
              }
              lists.add(store);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          // If parsing fails partway, the orders read before the failure are still posted. A blank
          // response (no answer from the server) posts the message with no list, the error case.
          Message msg = mUIHandler.obtainMessage(code);
          msg.obj = lists;
          msg.sendToTarget();
        } else {
          mUIHandler.obtainMessage(code).sendToTarget();
        }

        Looper.myLooper().quit();
        Looper.loop();
      }
    }).start();

  }

  /**
   * Binds one order per row: seller, total, item count, a nested list of the goods and the action
   * buttons allowed for the order's status. It reads the activity's storeList by reference, so
   * notifyDataSetChanged is all that is needed after the handler edits it.
   */
  private class StoreInAdapter extends BaseAdapter {
    Activity context;
    private List<HashMap<String, Object>> list;

    public StoreInAdapter(Activity context, List<HashMap<String, Object>> list) {
      this.context = context;
      this.list = list;
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final ViewHolder holder;
      // Inflates and looks up the row's views once, caching them in a ViewHolder kept as the
      // view's tag so recycled rows skip findViewById.
      if (null == convertView) {
        convertView = context.getLayoutInflater().inflate(R.layout.item_order_my_store, null);

        holder = new ViewHolder();

        holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
        holder.order_goods_listView =
            (MymListView) convertView.findViewById(R.id.order_goods_listView);
        holder.total_price = (TextView) convertView.findViewById(R.id.total_price);
        holder.total_num = (TextView) convertView.findViewById(R.id.total_num);
        holder.order_describe = (Button) convertView.findViewById(R.id.order_describe);
        holder.order_delete = (Button) convertView.findViewById(R.id.order_delete);
        holder.order_pay = (Button) convertView.findViewById(R.id.order_pay);
        holder.order_verify = (Button) convertView.findViewById(R.id.order_verify);
        holder.order_comment = (Button) convertView.findViewById(R.id.order_comment);
        holder.store_status = (TextView) convertView.findViewById(R.id.store_status);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      final HashMap<String, Object> map = list.get(position);
      holder.store_name.setText((String) map.get("seller_name"));
      // The order id is also kept as the seller label's tag.
      holder.store_name.setTag(map.get("order_id"));

      holder.total_price.setText("合计:￥" + map.get("order_amount"));

      final ArrayList<HashMap<String, String>> goods_list =
          (ArrayList<HashMap<String, String>>) map.get("order_goods");
      // A fresh goods adapter is built on every bind, so a recycled row always shows the goods of
      // the order now at this position.
      GoodsListAdapter goodsAdapter = new GoodsListAdapter(context, goods_list);
      holder.order_goods_listView.setAdapter(goodsAdapter);

      // Sums the quantities that parse as integers; a missing or non-numeric quantity throws, is
      // caught and adds nothing, so quantities "2", "3" and "x" give 5.
      int total_number = 0;
      for (int i = 0; i < goods_list.size(); i++) {
        String total_text = goods_list.get(i).get("quantity");
        try {
          total_number = total_number + Integer.parseInt(total_text);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      holder.total_num.setText("共  " + Integer.toString(total_number) + " 件商品");

      String store_status = ((String) map.get("status")).trim();

      final String evaluation_status = ((String) map.get("evaluation_status")).trim();
      // Status codes set the label and buttons: "11" shows delete and pay, "30" shows confirm
      // receipt, "40" shows review, and "20" and "0" show no actions. Any other code leaves the
      // label and buttons as the layout or the recycled row had them.
      if (store_status.equals("20")) {
        holder.store_status.setText("待发货");
        holder.order_delete.setVisibility(View.GONE);
        holder.order_pay.setVisibility(View.GONE);
        holder.order_verify.setVisibility(View.GONE);
        holder.order_comment.setVisibility(View.GONE);
      } else if (store_status.equals("11")) {
        holder.store_status.setText("待付款");
        holder.order_delete.setVisibility(View.VISIBLE);
        holder.order_pay.setVisibility(View.VISIBLE);
        holder.order_verify.setVisibility(View.GONE);
        holder.order_comment.setVisibility(View.GONE);

      } else if (store_status.equals("0")) {
        holder.store_status.setText("已取消");
        holder.order_delete.setVisibility(View.GONE);
        holder.order_pay.setVisibility(View.GONE);
        holder.order_verify.setVisibility(View.GONE);
        holder.order_comment.setVisibility(View.GONE);
      } else if (store_status.equals("30")) {
        holder.store_status.setText("已发货");
        holder.order_delete.setVisibility(View.GONE);
        holder.order_pay.setVisibility(View.GONE);
        holder.order_verify.setVisibility(View.VISIBLE);
        holder.order_comment.setVisibility(View.GONE);
      } else if (store_status.equals("40")) {

        holder.store_status.setText("已完成");
        holder.order_delete.setVisibility(View.GONE);
        holder.order_pay.setVisibility(View.GONE);
        holder.order_verify.setVisibility(View.GONE);
        holder.order_comment.setVisibility(View.VISIBLE);
        // Evaluation status "1" means the order was already reviewed; the click handler below
        // checks the same value and only shows a toast.
        if (evaluation_status.equals("1")) {

          holder.order_comment.setText("已完成");
          holder.order_comment.setClickable(false);
        } else {
          holder.order_comment.setText("评价");
          holder.order_comment.setClickable(true);
        }
      }

      // Builds a description from each item's name followed by its specification, each followed by
      // a space; "Tea" with "500g" and "Cup" with "L" give "Tea500g CupL ". The subject is the
      // seller name, a space and this text. These fields are stored on the activity for
      // getChoosePayMethord.
      holder.order_pay.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          String goods_des = "";
          for (int j = 0; j < goods_list.size(); j++) {
            String item_goods =
                goods_list.get(j).get("goods_name") + goods_list.get(j).get("specification");

            goods_des = goods_des + item_goods + " ";
          }

          order_id = (String) map.get("order_id");
          order_sn = (String) map.get("order_sn");
          pd_subject = map.get("seller_name") + " " + goods_des;
          pd_body = goods_des;
          pd_price = (String) map.get("order_amount");

          getChoosePayMethord();
        }
      });

      // Builds the same goods description so the confirmation dialog in select can name the order
      // being deleted.
      holder.order_delete.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {

          String goods_des = "";
          for (int j = 0; j < goods_list.size(); j++) {

            String item_goods =
                goods_list.get(j).get("goods_name") + goods_list.get(j).get("specification");
            goods_des = goods_des + item_goods + " ";
          }

          select((String) map.get("order_id"), goods_des);
        }
      });
      holder.order_describe.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
        }
      });
      holder.order_comment.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          if (!evaluation_status.equals("1")) {
            gotoComments((String) map.get("order_id"));
          } else {
            Toast.makeText(context, "您已发表评论！", Toast.LENGTH_LONG).show();
          }
        }
      });

      // Confirms receipt of this order; the reply is handled by message 11.
      holder.order_verify.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          doComfirmOrder((String) map.get("order_id"));
        }
      });

      // Opens the order detail screen for this row's order id with a slide-left transition.
      holder.order_describe.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent detail = new Intent(context, MallOrderDetailActivity.class);
          detail.putExtra("order_id", (String) map.get("order_id"));
          startActivity(detail);
          context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
      });

      return convertView;
    }

    /**
     * Cached child views of one order row, stored as the row's tag.
     */
    class ViewHolder {
      TextView store_name, total_price, total_num, store_status;
      MymListView order_goods_listView;
      Button order_describe, order_delete, order_pay, order_verify, order_comment;
    }


  }

  /**
   * Binds the goods of one order inside the row's nested list, one line per item with image, name,
   * price, quantity and specification.
   */
  private class GoodsListAdapter extends BaseAdapter {
    Activity context;
    private List<HashMap<String, String>> list;

    public GoodsListAdapter(Activity context, List<HashMap<String, String>> list) {
      this.context = context;
      this.list = list;
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      if (null == convertView) {
        convertView = context.getLayoutInflater().inflate(R.layout.item_orderverify_goods, null);

        holder = new ViewHolder();

        holder.goods_icon = (ImageView) convertView.findViewById(R.id.goods_icon);
        holder.goods_name = (TextView) convertView.findViewById(R.id.goods_name);
        holder.goods_price = (TextView) convertView.findViewById(R.id.goods_price);
        holder.goods_num = (TextView) convertView.findViewById(R.id.goods_num);
        holder.goods_property = (TextView) convertView.findViewById(R.id.goods_property);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      HashMap<String, String> map = list.get(position);
      // A non-blank image path is appended to the shop's base address and loaded into the icon by
      // BitmapManager; otherwise the icon's tag is cleared and the default background image is
      // set.
      if (StringUtils.isNotBlank(map.get("goods_image"))) {
        String url = "http://shop.example/" + map.get("goods_image");
        BitmapManager bm = new BitmapManager();
        bm.loadBitmap(url, holder.goods_icon);
      } else {
        holder.goods_icon.setTag(null);
        holder.goods_icon.setImageResource(R.drawable.background_df);
      }

      if (StringUtils.isNotBlank(map.get("goods_name"))) {
        holder.goods_name.setText(map.get("goods_name"));
      } else {
        holder.goods_name.setText("");
      }

      if (StringUtils.isNotBlank(map.get("price"))) {
        holder.goods_price.setText(map.get("price"));
      } else {
        holder.goods_price.setText("");
      }

      if (StringUtils.isNotBlank(map.get("quantity"))) {
        // Quantity is shown with a multiplication sign in front, e.g. "× 2".
        holder.goods_num.setText("× " + map.get("quantity"));
      } else {
        holder.goods_num.setText("");
      }
      // The image and the texts are reset when blank so a recycled row does not keep the previous
      // item's picture or text.
      if (StringUtils.isNotBlank(map.get("specification"))) {
        holder.goods_property.setText(map.get("specification"));
      } else {
        holder.goods_property.setText("");
      }

      return convertView;
    }

    /**
     * Cached child views of one goods line, stored as the line's tag.
     */
    class ViewHolder {
      ImageView goods_icon;
      TextView goods_name;
      TextView goods_price;
      TextView goods_num;
      TextView goods_property;
    }

  }

  /**
   * Asks the user to confirm before deleting; the message quotes the goods description, the delete
   * button calls deleteOrderList and cancel just closes the dialog.
   */
  public void select(final String order_id, String des) {
    new AlertDialog.Builder(this).setTitle("消息").setMessage("是否删除" + '"' + des + '"' + "订单!")
        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteOrderList(order_id);
          }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        }).show();
  }

  /**
   * Sends the delete request off the main thread, and the reply reaches the handler as message 10.
   * A blank reply posts message 10 with no map, which only dismisses the dialog.
   */
  private void deleteOrderList(final String order_id) {
    dialog.setMessage("正在删除订单");
    dialog.show();
    new Thread(new Runnable() {

      @Override
      public void run() {

        Looper.prepare();

        String allData = null;

        AppData appData = (AppData) getApplicationContext();

        // The delete address comes from GetRealURL with endpoint number 20.
        String realUrl = GetRealURL.getRealUrl(appData, 20);

        // For order id 123 this sends "&order_id=123".
        String params = "&order_id=" + order_id;

        allData = PostUtil.sendPost3(realUrl, params);

        // Stays empty when the reply is not valid JSON, so the handler shows no toast and does not
        // reload, and only dismisses the dialog.
        HashMap<String, String> map = new HashMap<String, String>();

        if (StringUtils.isNotBlank(allData)) {
          try {
            JSONObject item = new JSONObject(allData);
            if (item.has("status")) {
              map.put("status", item.getString("status"));
            }
            if (item.has("message")) {
              map.put("message", item.getString("message"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          Message msg = mUIHandler.obtainMessage(10);
          msg.obj = map;
          msg.sendToTarget();
        } else {
          mUIHandler.obtainMessage(10).sendToTarget();
        }

        Looper.myLooper().quit();
        Looper.loop();
      }
    }).start();
  }

  /**
   * Sends the receipt confirmation off the main thread, and the reply reaches the handler as
   * message 11. A blank reply posts message 11 with no map, which only dismisses the dialog.
   */
  private void doComfirmOrder(final String order_id) {
    dialog.setMessage("正在确认付款");
    dialog.show();

    new Thread(new Runnable() {

      @Override
      public void run() {

        Looper.prepare();

        String allData = null;

        AppData appData = (AppData) getApplicationContext();

        // The confirm address comes from GetRealURL with endpoint number 22.
        String realUrl = GetRealURL.getRealUrl(appData, 22);

        String params = "&order_id=" + order_id;

        allData = PostUtil.sendPost3(realUrl, params);

        // Logs the full request URL with parameters and the raw reply for debugging.
        Log.d("dev.tag", "===== all data " + realUrl + params);
        Log.d("dev.tag", "===== all data " + allData);

        // Holds only the "status" and "message" keys that the reply contains, and stays empty when
        // the reply is not valid JSON.
        HashMap<String, String> map = new HashMap<String, String>();

        if (StringUtils.isNotBlank(allData)) {
          try {
            JSONObject item = new JSONObject(allData);
            if (item.has("status")) {
              map.put("status", item.getString("status"));
            }
            if (item.has("message")) {
              map.put("message", item.getString("message"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          Message msg = mUIHandler.obtainMessage(11);
          msg.obj = map;
          msg.sendToTarget();
        } else {
          mUIHandler.obtainMessage(11).sendToTarget();
        }

        Looper.myLooper().quit();
        Looper.loop();
      }
    }).start();
  }

  @Override
  public void onClick(View arg0) {
    // Only the back button is registered with this listener, and it closes the screen.
    switch (arg0.getId()) {
    case R.id.order_all_back: {
      finish();
    }
      break;

    default:
      break;
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity, and the key is still passed to the superclass handler.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @SuppressWarnings("unused")
  private void changeOrderStatus() {
    new Thread(new Runnable() {

      @Override
      public void run() {

        Looper.prepare();

        AppData appData = (AppData) getApplicationContext();

        String realUrl = GetRealURL.getRealUrl(appData, 13);

        String params = "&order_id=" + order_id + "&out_trade_no=" + trade_no;

        PostUtil.sendPost3(realUrl, params);

        Log.d("dev.tag", "URL: " + realUrl + params);
        Looper.myLooper().quit();
        Looper.loop();
      }
    }).start();
  }

  /**
   * Passes the pay fields that the pay button just set to the payment choice screen, using request
   * code 23 so a result code of 23 back from it triggers a reload.
   */
  private void getChoosePayMethord() {
    Intent pay = new Intent(MallOrdereAllOfMyActivity.this, MallChoosePayMethordActivity.class);
    pay.putExtra("order_id", order_id);
    pay.putExtra("order_sn", order_sn);
    pay.putExtra("trade_no", trade_no);
    pay.putExtra("pd_subject", pd_subject);
    pay.putExtra("pd_body", pd_body);
    pay.putExtra("pd_price", pd_price);

    startActivityForResult(pay, 23);
    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
  }

  /**
   * Request code 23 comes from the pay screen and 21 from the comment screen (0x15 is 21); either
   * one reloads the list, but only when the returned result code matches its request code.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 23 && resultCode == 23) {
      loadOrderData(LOAD_FRESH_DATA);
    }
    if (requestCode == 21 && resultCode == 21) {
      loadOrderData(LOAD_FRESH_DATA);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Opens the review screen for the order with request code 0x15, which is 21, the code
   * onActivityResult checks before reloading.
   */
  private void gotoComments(String order_id) {
    Intent comment = new Intent(MallOrdereAllOfMyActivity.this, MallCommentActivity.class);
    comment.putExtra("order_id", order_id);
    startActivityForResult(comment, 0x15);
    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
  }

}
