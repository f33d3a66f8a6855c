/*
 * Displays a battery pack's cell voltages and temperature sensor readings as a RecyclerView list:
 * a voltage summary row, cell rows of three, one row with temperature statistics and a voltage bar
 * chart, then sensor rows of three. Callers push raw readings through the setters, which only fill
 * arrays. getItemCount copies those readings into the final arrays, numbers each cell and sensor
 * from 1, and computes the voltage maximum, minimum and spread. onBindViewHolder then reads those
 * copies and results, so it relies on getItemCount having run after the last setter call, which
 * RecyclerView does before it binds. getItemViewType and onBindViewHolder must derive row
 * positions from serialCount in the same way, because binding casts the holder by position.
 */
package cn.com.obmemex.xbms.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.obmemex.xbms.R;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row layout for serialCount n and temperatureCount t: position 0 is the header, positions 1 to
 * ceil(n / 3) hold cells, the next position is the chart row, and the rest hold sensors. With n =
 * 16 and t = 4 that gives header 0, cell rows 1 to 6, chart at 7 and sensor rows 8 and 9.
 */
public class cellAdapter extends RecyclerView.Adapter {

    private Context mContext = null;
    /**
     * Receives 9999 when the header's exit button is tapped; it must be set before that tap, since
     * the click handler calls it without a check.
     */
    private OnItemClickListener listener; //定义一个接口对象
    private List<String> deviceList;

    /**
     * Raw readings indexed from 0 as the setters store them. Each voltage is an integer string in
     * millivolts, parsed by getItemCount and divided by 1000 for the chart. Every array has 32
     * slots, so indexes and both counts must stay within that size.
     */
    private String[] serialVoltage = new String[32];
    /**
     * Balance flag per cell: 0 shows the unbalanced icon, any other value the balanced icon.
     */
    private int[] serialBalance = new int[32];
    /**
     * Sensor temperatures in degrees Celsius; values at or below -40 show as N/A in the sensor
     * rows.
     */
    private float[] serialTemperature= new float[32];

    /**
     * Copies made by getItemCount. finalserialVoltageCount and finalTemperatureCount hold 1-based
     * labels (index + 1), which the rows show after the "the" string or a T prefix.
     */
    private float[] finalserialTemperature= new float[32];
    private int[] finalTemperatureCount=new int[32];
    private String[] finalserialVoltageValue=new String[32];
    private String[] finalserialVoltageCount=new String[32];
    private int[]finalserialBalance=new int[32];

    /**
     * Number of cells and sensors to show; together they decide the item count and the position of
     * every row.
     */
    private int serialCount=0;
    private int temperatureCount=0;
    /**
     * Set by getItemCount to the number of sensors it copied, which equals temperatureCount; a
     * value of 1 makes the chart row hide its statistics.
     */
    private int responseTemperatureCount;

    /**
     * Results of getItemCount's scan over the cells: extreme voltages in millivolts, their 1-based
     * cell numbers, and diff = maxVoltage - minVoltage. With no cells they stay at 0, 9999, 0 and
     * 999, giving a diff of -9999.
     */
    private int maxVoltage;
    private int minVoltage;

    private int minCell;
    private int maxCell;

    private int diff;

    /**
     * Keeps the context, which every bind uses for strings, colors and bitmaps.
     */
    public cellAdapter(List<String> DeviceList, OnRecyclerItemClickListener onItemClickListener, Context context) {
        mContext = context;
        deviceList = new ArrayList<String>();
    }

    /**
     * Stores the balance flag for a 0-based cell index below 32. Like the other setters it changes
     * no view until the list is rebound, for example after a notify call.
     */
    public void setBalance(int index,int mode) {
        serialBalance[index]=mode;
    }

    /**
     * index is 0-based; str must parse as an integer for every index below serialCount, because
     * getItemCount passes it to Integer.valueOf, which throws otherwise.
     */
    public void setSerialVoltage(int index,String str) {
        serialVoltage[index]=str;
    }

    /**
     * Stores a Celsius reading for a 0-based sensor index; the sensor rows read this array
     * directly rather than the copy.
     */
    public void setSerialTemperature(int index,float temperature) {
        serialTemperature[index] = temperature;
    }

    /**
     * The cell count decides how many cell rows there are and where the chart row sits; it must
     * not exceed 32.
     */
    public void setSerialCount(int count) {
        serialCount=count;
    }

    /**
     * Counts from 0 to 3 still produce one sensor row; larger counts produce ceil(count / 3) rows.
     */
    public void setTemperatureCount(int count) {
        temperatureCount=count;
    }

    // set listener function
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }



    /**
     * Maps view types from getItemViewType to layouts and holders: 2 a cell row, 3 a sensor row, 4
     * the chart row, and any other type, including the 1 returned for position 0, the header.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 2) {
            // Create a new View
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.strandlayout, viewGroup, false);

            holder = new cellViewHolder(view);

        }else if(viewType == 3)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.strandlayouttemperature, viewGroup, false);
            holder = new temperatureViewHolder(view);
        }else if(viewType == 4)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.strandlayout_temperature_with_titlebar, viewGroup, false);
            holder = new chartViewHolder(view);
        }else
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.strandlayout_with_titlebar, viewGroup, false);
            holder = new firstLineViewHolder(view);
        }
        return holder;
    }
    private void initChart() {
    }

    // set data of each item
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Chart-row statistics; tempMin starts above any expected reading so that the first sensor
        // replaces it.
        float tempMax=0;
        float tempMin=99999;
        int tempMinPosition=0;
        int tempMaxPosition=0;
        float tempDiff=0;

        // Position of the chart row, computed as in getItemViewType: ceil(serialCount / 3) cell
        // rows plus the header. For 7 cells this is 3 + 1 = 4, so positions 1 to 3 are cell rows.
        int firstLinePosition=serialCount%3==0?(serialCount/3):(serialCount/3+1);
        firstLinePosition=firstLinePosition+1;
        // Header row: shows the values getItemCount found, so voltages here are whole millivolts
        // and cell numbers are 1-based.
        if (position == 0) {
            firstLineViewHolder holderfirstline = (firstLineViewHolder) holder;
            holderfirstline.tvFirstlineTitle.setText(mContext.getString(R.string.batteryVoltage));
            holderfirstline.tvFirstlineLeft.setText(mContext.getString(R.string.max));
            holderfirstline.tvFirstlineLeftCellCount.setText(mContext.getString(R.string.the)+" "+String.valueOf(maxCell));

            holderfirstline.tvFirstlineLeftvalue.setText(String.valueOf(maxVoltage));

            holderfirstline.tvFirstlineMiddle.setText(mContext.getString(R.string.differential_pressure) );



            // diff is maxVoltage - minVoltage; for example, 3350 and 3280 give 70mV.
            holderfirstline.tvFirstlineMiddleCellvalue.setText(String.valueOf(diff)+"mV");
            holderfirstline.tvFirstlineRight.setText(mContext.getString(R.string.min) );
            holderfirstline.tvFirstlineRightCellCount.setText(mContext.getString(R.string.the)+" "+String.valueOf(minCell));
            holderfirstline.tvFirstlineRightCellvalue.setText(String.valueOf(minVoltage));
        } else if (position < firstLinePosition) {
            cellViewHolder holderita = (cellViewHolder) holder;
            // Holders are recycled, so every image, text and visibility is reset here before this
            // row's own cells are filled in.
            holderita.imBatteryLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));
            holderita.imBatteryMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));
            holderita.imBatteryRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));

            holderita.imHookLeftup.setVisibility(View.INVISIBLE);
            holderita.imHookLeftdown.setVisibility(View.INVISIBLE);
            holderita.imHookRightUp.setVisibility(View.INVISIBLE);
            holderita.imHookRightDown.setVisibility(View.INVISIBLE);
            // The left slot is filled without a bound check; every cell row has at least one cell
            // because the row count is ceil(serialCount / 3).
            String countLeft=finalserialVoltageCount[(position - 1) * 3];
            String voltageLeft=finalserialVoltageValue[(position - 1) * 3];

            holderita.textviewCountLeft.setText("");
            holderita.textviewCountMiddle.setText("");
            holderita.textviewCountRight.setText("");

            holderita.textviewCountLeft.setText("");
            holderita.textviewCountMiddle.setText("");
            holderita.textviewCountRight.setText("");

            holderita.voltageLeft.setText("");
            holderita.voltageMiddle.setText("");
            holderita.voltageRight.setText("");

            holderita.imBatteryMiddle.setVisibility(View.VISIBLE);
            holderita.imBatteryLeft.setVisibility(View.VISIBLE);
            holderita.imBatteryRight.setVisibility(View.VISIBLE);

            holderita.textviewCountLeft.setText(mContext.getString(R.string.the)+" "+countLeft);
            holderita.voltageLeft.setText(voltageLeft + "mV");


            // A balance flag of 0 selects the unbalanced icon; any other value selects the
            // balanced one.
            if (finalserialBalance[(position-1)*3] == 0) {
                holderita.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
            } else {
                holderita.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
            }

            holderita.imageViewRightConnectMiddle.setVisibility(View.INVISIBLE);
            holderita.imageViewRightConnectLeft.setVisibility(View.INVISIBLE);
            holderita.imageViewMiddleConnectRight.setVisibility(View.INVISIBLE);
            holderita.imageViewLeftConnectRight.setVisibility(View.INVISIBLE);

            // The middle and right slots show only when their index is below serialCount. With 7
            // cells, row 3 has left index 6, and indexes 7 and 8 both fail the check, so only one
            // cell shows.
            if(((position - 1) * 3 + 1)<serialCount)
            {
                String countMiddle=finalserialVoltageCount[(position - 1) * 3 + 1];
                String voltageMiddleValue=finalserialVoltageValue[(position - 1) * 3 + 1];
                holderita.textviewCountMiddle.setText(mContext.getString(R.string.the)+" "+countMiddle);
                holderita.voltageMiddle.setText(voltageMiddleValue+"mV");
                if (finalserialBalance[(position - 1) * 3 + 1] == 0) {
                    holderita.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                } else {
                    holderita.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                }
                holderita.imModeMiddle.setVisibility(View.VISIBLE);
            } else {
                // The balance icon is hidden as well, or a recycled holder could keep an earlier
                // row's icon in the empty slot.
                holderita.imBatteryMiddle.setVisibility(View.INVISIBLE);
                holderita.imModeMiddle.setVisibility(View.INVISIBLE);
                Log.e("(position - 1) * 3 + 1)",String.valueOf((position - 1) * 3)+"1"+" serialcount="+serialCount);
            }

            if(((position - 1) * 3 + 2)<serialCount)
            {
                String countRight=finalserialVoltageCount[(position - 1) * 3 + 2];
                String voltageRightValue=finalserialVoltageValue[(position - 1) * 3 + 2];
                holderita.textviewCountRight.setText(mContext.getString(R.string.the)+" "+countRight);
                holderita.voltageRight.setText(voltageRightValue+"mV");
                if (finalserialBalance[(position - 1) * 3 + 2] == 0) {
                    holderita.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                } else {
                    holderita.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                }
                holderita.imModeRight.setVisibility(View.VISIBLE);
            } else {
                holderita.imBatteryRight.setVisibility(View.INVISIBLE);
                holderita.imModeRight.setVisibility(View.INVISIBLE);
            }


            // The first cell row and the last one (firstLinePosition - 1) keep their hook images
            // hidden; with 7 cells these are rows 1 and 3.
            if (position == 1) {
                holderita.imHookLeftdown.setVisibility(View.INVISIBLE);
                holderita.imHookLeftup.setVisibility(View.INVISIBLE);
            }
            if(finalserialBalance[(position-1)*3]==0)//未均衡模式
            {
                holderita.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
            }else{//均衡模式
                holderita.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
            }


            Log.e("cell","cell positon:"+position+":"+firstLinePosition);
            if (position == (firstLinePosition - 1)) {
                holderita.imHookLeftdown.setVisibility(View.INVISIBLE);
                holderita.imHookRightDown.setVisibility(View.INVISIBLE);
                holderita.imHookRightUp.setVisibility(View.INVISIBLE);
            }

        } else if(position == firstLinePosition) {
            //chart view
            chartViewHolder holderhrow = (chartViewHolder) holder;

            // Chart row: scans the sensor readings for their extremes, shows them in both scales,
            // then plots one bar per cell.
            tempMax=0;
            tempMin=99999;
            tempMinPosition=0;
            tempMaxPosition=0;
            tempDiff=0;

            // tempMax starts at 0 and tempMin at 99999. The first sensor always sets the maximum,
            // so readings all below zero still give the highest one. With temperatureCount 0, the
            // maximum shows 0 and the minimum 99999, both at T0. Positions are 1-based sensor
            // numbers, and ties keep the first sensor. Readings at or below -40, which the
            // temperature rows show as N/A, are still counted here.
            for(int index=0;index<temperatureCount;index++)
            {
                float tempvalue=serialTemperature[index];
                if(tempvalue<tempMin)
                {
                    tempMin=tempvalue;
                    tempMinPosition=index+1;
                }

                if(tempvalue>tempMax||tempMaxPosition==0)
                {
                    tempMax=tempvalue;
                    tempMaxPosition=index+1;
                }
            }

            tempDiff=tempMax-tempMin;

            holderhrow.tvChartTitle.setText(mContext.getString(R.string.voltage));
            holderhrow.tvChartXAxisLabel.setText(mContext.getString(R.string.batteryNo));
            holderhrow.tvFirstlineTitle.setText(mContext.getString(R.string.batteryTemperature));
            holderhrow.tvFirstlineLeft.setText(mContext.getString(R.string.max));
            holderhrow.tvBalanced.setText(mContext.getString(R.string.balanced));
            holderhrow.tvUnbalanced.setText(mContext.getString(R.string.Unbalance));


            // Celsius is converted to Fahrenheit as F = C × 1.8 + 32, so 25℃ shows as 77℉. The
            // difference is only scaled by 1.8, so a 10℃ spread shows as 18℉.
            holderhrow.tvFirstlineLeftvalue.setText(temperatureString((tempMax*1.8f)+32)+"℉");
            holderhrow.textViewLeftTitleCount.setText("T"+tempMaxPosition);
            // The Celsius extremes use String.valueOf and keep the float's full digits, while the
            // Fahrenheit values go through temperatureString with at most two decimals; 25.5 shows
            // as 25.5℃ and 77.9℉.
            holderhrow.tvFirstlineLeftCellCount.setText(String.valueOf(tempMax)+"℃");
            holderhrow.tvFirstlineMiddle.setText(mContext.getString(R.string.temperatureDiff) );
            holderhrow.tvFirstlineMiddleCellvalue.setText(temperatureString(tempDiff)+"℃");
            holderhrow.textViewMiddleValueF.setText(temperatureString(tempDiff*1.8f)+"℉");
            holderhrow.tvFirstlineRight.setText(mContext.getString(R.string.min) );
            holderhrow.tvFirstlineRightCellvalue.setText(temperatureString((tempMin*1.8f)+32)+"℉");
            holderhrow.textViewRightTitleCount.setText("T"+tempMinPosition);
            holderhrow.tvFirstlineRightCellCount.setText(String.valueOf(tempMin)+"℃");


            holderhrow.leftLayout.setVisibility(View.VISIBLE);
            holderhrow.middleLayout.setVisibility(View.VISIBLE);
            holderhrow.rightLayout.setVisibility(View.VISIBLE);

            // The three statistic panels are made visible first, because the holder may be
            // recycled. They are hidden again for a single sensor, where max, min and spread would
            // all describe one reading.
            if(responseTemperatureCount==1) //只有一个温度点时隐藏统计栏
            {
                holderhrow.leftLayout.setVisibility(View.INVISIBLE);
                holderhrow.middleLayout.setVisibility(View.INVISIBLE);
                holderhrow.rightLayout.setVisibility(View.INVISIBLE);
            }


            // One bar per cell at x = 0-based index. The millivolt strings are divided by 1000, so
            // "3300" plots as 3.3 V against the fixed axis range set below.
            ArrayList<BarEntry> datas = new ArrayList<>();  //存储柱形图数据
            for(int i=0;i<serialCount;i++){
                datas.add(new BarEntry(i, Float.valueOf(finalserialVoltageValue[i])/1000));
            }
            BarDataSet barDataSet = new BarDataSet(datas, "");
            barDataSet.setDrawValues(true);//设置显示数值
            barDataSet.setColor(mContext.getColor(R.color.barcolor));
            barDataSet.setBarBorderColor(Color.WHITE);
            barDataSet.setBarBorderWidth(0.5f);

            // Values are drawn in transparent text, so voltageString's labels are formatted but
            // not visible; 3.3 would read "3.3V".
            barDataSet.setValueTextColor(Color.TRANSPARENT);
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return voltageString(value);
                }
            });
            BarData barData = new BarData(barDataSet);
            // Bars sit at whole-number x values and take half of each unit step, leaving gaps
            // between cells.
            barData.setBarWidth(0.5f);//设置柱形图宽度

            holderhrow.mBarChart.setData(barData);//将数据设置到图形视图
            holderhrow.mBarChart.getAxisLeft().setDrawAxisLine(true);//开启最左边的Y轴
            Description description = new Description();
            description.setXOffset(50);
            description.setYOffset(0);
            description.setText("");
            description.setTextColor(Color.WHITE);
            holderhrow.mBarChart.setDescription(description);//设置描述

            XAxis xAxis = holderhrow.mBarChart.getXAxis();//得到X轴对象
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//设置X轴位置在下面
            xAxis.setDrawGridLines(false);//不显示X轴网格线
            // Bars sit at 0-based x values and the label looks up the 1-based number, so bar 0 is
            // labelled "1".
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return finalserialVoltageCount[(int)value];
                }
            });
            xAxis.setLabelRotationAngle(0);//设置字体旋转角度
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(8);
            //设置X轴的颜色
            xAxis.setAxisLineColor(Color.WHITE);
            xAxis.setAxisLineWidth(2);
            // Requests one x label per cell so each bar can carry its number.
            xAxis.setLabelCount( serialCount);//控制横坐标显示位置数量

            YAxis rightAxis = holderhrow.mBarChart.getAxisRight();
            rightAxis.setEnabled(false);   // 不显示右侧Y轴
            YAxis yAxis = holderhrow.mBarChart.getAxisLeft();//获得左侧侧Y轴对象

            yAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Y labels are volts with a V suffix; 2.5 becomes "2.5V".
                    return String.valueOf(value) +"V";
                }
            });

            // The axis spans 0 to 5 V whatever the readings are.
            yAxis.setAxisMinimum(0);  //设置y轴最小值

            yAxis.setAxisMaximum(5);  //设置y轴最大值

            yAxis.setTextSize(8);
            //设置Y轴的颜色
            yAxis.setAxisLineColor(Color.WHITE);
            yAxis.setTextColor(Color.WHITE);
            yAxis.setDrawAxisLine(true);
            yAxis.setAxisLineWidth(2);
            yAxis.setDrawGridLines(true);// 显示格网线
            yAxis.setLabelCount(5);//控制纵坐标数量

            //设置是否可以缩放
            holderhrow.mBarChart.setScaleEnabled(false);


        }
        else {
            //温度界面
            temperatureViewHolder holderiot = (temperatureViewHolder) holder;
            // Sensor rows: row k after the chart shows sensors (k - 1) * 3 to (k - 1) * 3 + 2.
            // With the chart at 7, position 9 gives indexes 3, 4 and 5.
            int temperatureLeftposition=(position-firstLinePosition-1)*3;
            int temperatureMiddleposition=(position-firstLinePosition-1)*3+1;
            int temperatureRightposition=(position-firstLinePosition-1)*3+2;

            // The left slot is filled without checking temperatureCount. The single row forced
            // for temperatureCount 0 still shows slot 0.
            holderiot.tvTitleLeft.setText("T"+finalTemperatureCount[temperatureLeftposition]);
            // Every value starts as "-" and the middle and right slots start hidden, so a recycled
            // holder shows nothing from an earlier row.
            holderiot.tvTemperatureValueLeft.setText("-");
            holderiot.tvTemperatureValueMiddle.setText("-");
            holderiot.tvTemperatureValueRight.setText("-");

            holderiot.tvTemperatureValueLeftF.setText("-");
            holderiot.tvTemperatureValueMiddleF.setText("-");
            holderiot.tvTemperatureValueRightF.setText("-");

            holderiot.tvTitleMiddle.setVisibility(View.INVISIBLE);
            holderiot.tvTemperatureValueMiddle.setVisibility(View.INVISIBLE);
            holderiot.tvTemperatureValueMiddleF.setVisibility(View.INVISIBLE);
            holderiot.imageTemperatureMiddle.setVisibility(View.INVISIBLE);
            holderiot.imageTemperatureRight.setVisibility(View.INVISIBLE);
            holderiot.textViewMiddleIcon.setVisibility(View.INVISIBLE);
            holderiot.textViewMiddleIconF.setVisibility(View.INVISIBLE);
            holderiot.textViewRightIcon.setVisibility(View.INVISIBLE);
            holderiot.textViewRightIconF.setVisibility(View.INVISIBLE);


            // Readings at or below -40 show "N/A " in both scales. Other readings show the Celsius
            // float and its Fahrenheit value; 25.0 gives "25.0" and "77".
            if(serialTemperature[temperatureLeftposition]>-40)
            {
                holderiot.tvTemperatureValueLeft.setText(String.valueOf(serialTemperature[temperatureLeftposition]));
                float fahrenheitValue=((serialTemperature[temperatureLeftposition]*1.8f)+32);
                holderiot.tvTemperatureValueLeftF.setText(temperatureString(fahrenheitValue));
            }else{
                holderiot.tvTemperatureValueLeft.setText("N/A ");
                holderiot.tvTemperatureValueLeftF.setText("N/A ");
            }


            // Shown only for a real sensor index: with temperatureCount 4, the second sensor row
            // has left index 3, and its middle index 4 and right index 5 stay hidden.
            if(temperatureMiddleposition<temperatureCount)
            {
                holderiot.textViewMiddleIcon.setVisibility(View.VISIBLE);
                holderiot.textViewMiddleIconF.setVisibility(View.VISIBLE);
                holderiot.tvTitleMiddle.setVisibility(View.VISIBLE);
                holderiot.tvTemperatureValueMiddle.setVisibility(View.VISIBLE);
                holderiot.tvTemperatureValueMiddleF.setVisibility(View.VISIBLE);
                holderiot.imageTemperatureMiddle.setVisibility(View.VISIBLE);

                holderiot.tvTitleMiddle.setText("T"+finalTemperatureCount[temperatureMiddleposition]);
                if(serialTemperature[temperatureMiddleposition]>-40)
                {
                    holderiot.tvTemperatureValueMiddle.setText(String.valueOf(serialTemperature[temperatureMiddleposition]));
                    float fahrenheitValueMiddle=((serialTemperature[temperatureMiddleposition]*1.8f)+32);
                    holderiot.tvTemperatureValueMiddleF.setText(temperatureString(fahrenheitValueMiddle));
                }else{
                    holderiot.tvTemperatureValueMiddle.setText("N/A ");
                    holderiot.tvTemperatureValueMiddleF.setText("N/A ");
                }
            }

            // The reset above did not hide the right title and values, so they are hidden here
            // before the bound check.
            holderiot.tvTitleRight.setVisibility(View.INVISIBLE);
            holderiot.tvTemperatureValueRight.setVisibility(View.INVISIBLE);
            holderiot.tvTemperatureValueRightF.setVisibility(View.INVISIBLE);

            if(temperatureRightposition<temperatureCount)
            {
                holderiot.textViewRightIcon.setVisibility(View.VISIBLE);
                holderiot.textViewRightIconF.setVisibility(View.VISIBLE);
                holderiot.tvTitleRight.setVisibility(View.VISIBLE);
                holderiot.imageTemperatureRight.setVisibility(View.VISIBLE);
                holderiot.tvTemperatureValueRight.setVisibility(View.VISIBLE);
                holderiot.tvTemperatureValueRightF.setVisibility(View.VISIBLE);

                holderiot.tvTitleRight.setText("T"+finalTemperatureCount[temperatureRightposition]);
                if(serialTemperature[temperatureRightposition]>-40)
                {
                    holderiot.tvTemperatureValueRight.setText(String.valueOf(serialTemperature[temperatureRightposition]));
                    float fahrenheitValueRight=((serialTemperature[temperatureRightposition]*1.8f)+32);
                    holderiot.tvTemperatureValueRightF.setText(temperatureString(fahrenheitValueRight));
                }else{
                    holderiot.tvTemperatureValueRight.setText("N/A ");
                    holderiot.tvTemperatureValueRightF.setText("N/A ");
                }

            }
        }



    }

    /**
     * Formats with up to two decimals and no trailing zeros, using DecimalFormat's default
     * half-even rounding and the default locale's symbols; 77.0 gives "77" and 13.456 gives
     * "13.46".
     */
    private String temperatureString(float temperatureValue) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(temperatureValue);

    }
    /**
     * Up to four decimals plus a V suffix; 3.3 gives "3.3V".
     */
    private String voltageString(float voltageV) {
        DecimalFormat df = new DecimalFormat("#.####");
        return df.format(voltageV)+"V";

    }

    /**
     * Holder for a cell row of three slots, each with a voltage text, a number label and a balance
     * icon, plus battery, hook and connector images.
     */
    class cellViewHolder extends RecyclerView.ViewHolder{

        TextView voltageLeft;
        TextView textviewCountLeft;
        ImageView imModeLeft;

        TextView voltageMiddle;
        TextView textviewCountMiddle;
        ImageView imModeMiddle;

        TextView voltageRight;
        TextView textviewCountRight;
        ImageView imModeRight;


        ImageView imHookLeftdown;
        ImageView imHookLeftup;
        ImageView imHookRightUp;
        ImageView imHookRightDown;

        ImageView imBatteryLeft;
        ImageView imBatteryMiddle;
        ImageView imBatteryRight;

        ImageView imageViewRightConnectMiddle;
        ImageView imageViewMiddleConnectRight;
        ImageView imageViewRightConnectLeft;
        ImageView imageViewLeftConnectRight;

        public cellViewHolder(View view) {
            super(view);
            //left
            voltageLeft = view.findViewById(R.id.voltageLeft);
            textviewCountLeft = view.findViewById(R.id.tvTitleLeft);
            imModeLeft =view.findViewById(R.id.imageViewBalanceModeLeft);

            //middle
            voltageMiddle= view.findViewById(R.id.voltageMiddle);
            textviewCountMiddle = view.findViewById(R.id.countMiddle);
            imModeMiddle = view.findViewById(R.id.imageViewBalanceModeMiddle);

            //right
            voltageRight= view.findViewById(R.id.voltageRight);
            textviewCountRight = view.findViewById(R.id.countRight);
            imModeRight = view.findViewById(R.id.imageViewBalanceModeRight);



            imHookLeftdown=view.findViewById(R.id.imageViewLeftConnectDown);
            imHookLeftup=view.findViewById(R.id.imageViewLeftConnectUp);
            imHookRightUp=view.findViewById(R.id.imageViewRightConnectUp);
            imHookRightDown=view.findViewById(R.id.imageViewRightConnectDown);

            imBatteryLeft=view.findViewById(R.id.imageTemperatureLeft);
            imBatteryMiddle=view.findViewById(R.id.imageViewBatteryMiddle);
            imBatteryRight=view.findViewById(R.id.imageViewbatteryRight);

            imageViewRightConnectMiddle=view.findViewById(R.id.imageViewRightConnectMiddle);
            imageViewMiddleConnectRight=view.findViewById(R.id.imageViewMiddleConnectRight);
            imageViewRightConnectLeft=view.findViewById(R.id.imageViewRightConnectLeft);
            imageViewLeftConnectRight=view.findViewById(R.id.imageViewLeftConnectRight);

        }

    }

    /**
     * Holder for the header row. Only the title, the three statistic panels and the exit button
     * are looked up; its other fields stay null.
     */
    class firstLineViewHolder extends RecyclerView.ViewHolder{

        TextView voltageLeft;
        TextView textviewCountLeft;
        ImageView imModeLeft;

        TextView voltageMiddle;
        TextView textviewCountMiddle;
        ImageView imModeMiddle;

        TextView voltageRight;
        TextView textviewCountRight;
        ImageView imModeRight;


        ImageView imHookLeftdown;
        ImageView imHookLeftup;
        ImageView imHookRightUp;
        ImageView imHookRightDown;

        ImageView imBatteryLeft;
        ImageView imBatteryMiddle;
        ImageView imBatteryRight;



        TextView tvFirstlineTitle;
        TextView tvFirstlineLeft;
        TextView tvFirstlineLeftCellCount;
        TextView tvFirstlineLeftvalue;

        TextView tvFirstlineMiddle;
        TextView tvFirstlineMiddleCellCount;
        TextView tvFirstlineMiddleCellvalue;

        TextView tvFirstlineRight;
        TextView tvFirstlineRightCellCount;
        TextView tvFirstlineRightCellvalue;

        ImageButton exitButton;

        public firstLineViewHolder(View view) {
            super(view);
            //left
            tvFirstlineTitle=view.findViewById(R.id.firstlineTitle);
            tvFirstlineLeft=view.findViewById(R.id.textViewLeftTitle);
            tvFirstlineLeftCellCount=view.findViewById(R.id.textViewLeftValueTitle);
            tvFirstlineLeftvalue=view.findViewById(R.id.textViewLeftValueContent);
            //middle
            tvFirstlineMiddle=view.findViewById(R.id.textViewMiddleTitle);
            tvFirstlineMiddleCellvalue=view.findViewById(R.id.textViewMiddleValue);
            //right
            tvFirstlineRight=view.findViewById(R.id.textViewRightTitle);
            tvFirstlineRightCellCount=view.findViewById(R.id.textViewRightValueTitle);
            tvFirstlineRightCellvalue=view.findViewById(R.id.textViewRightValueContent);

            exitButton=view.findViewById(R.id.imageButtonExit);


            // Tapping exit calls the listener with 9999 rather than a row position, so the
            // listener must already be set.
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(9999);
                }
            });

        }

    }

    /**
     * Holder for the chart row. It looks up the temperature statistic panels, the bar chart and
     * the legend texts, and sets the fixed texts once at creation; fields it never looks up stay
     * null.
     */
    class chartViewHolder extends RecyclerView.ViewHolder{


        ImageButton exitButton;

        ImageView imBatteryLeft;
        ImageView imBatteryMiddle;
        ImageView imBatteryRight;

        ImageView imModeLeft;
        ImageView imModeMiddle;
        ImageView imModeRight;



        TextView textviewCountLeft;
        TextView textviewCountMiddle;
        TextView textviewCountRight;



        TextView voltageLeft;
        TextView voltageMiddle;
        TextView voltageRight;


        ImageView imHookLeftdown;
        ImageView imHookLeftup;
        ImageView imHookRightUp;
        ImageView imHookRightDown;

        TextView tvFirstlineTitle;
        TextView tvFirstlineLeft;
        TextView tvFirstlineLeftCellCount;
        TextView tvFirstlineLeftvalue;

        TextView tvFirstlineMiddle;
        TextView tvFirstlineMiddleCellvalue;
        TextView textViewMiddleValueF;

        TextView tvFirstlineMiddleCellCount;

        TextView tvFirstlineRight;
        TextView tvFirstlineRightCellCount;
        TextView tvFirstlineRightCellvalue;

        TextView tvBalanced;
        TextView tvUnbalanced;

        TextView tvChartTitle;
        TextView tvChartXAxisLabel;

        BarChart mBarChart;

        TextView textViewLeftTitleCount;
        TextView textViewRightTitleCount;

        ConstraintLayout leftLayout;
        ConstraintLayout middleLayout;
        ConstraintLayout rightLayout;

        public chartViewHolder(View view) {
            super(view);

            //title
            tvFirstlineTitle=view.findViewById(R.id.firstlineTitle);

            //left
            tvFirstlineLeft=view.findViewById(R.id.textViewLeftTitle);
            tvFirstlineLeftCellCount=view.findViewById(R.id.textViewLeftValueTitle);
            tvFirstlineLeftvalue=view.findViewById(R.id.textViewLeftValueContent);

            //middle
            tvFirstlineMiddle=view.findViewById(R.id.textViewMiddleTitle);
            tvFirstlineMiddleCellvalue=view.findViewById(R.id.textViewMiddleValue);

            //right
            tvFirstlineRight=view.findViewById(R.id.textViewRightTitle);
            tvFirstlineRightCellCount=view.findViewById(R.id.textViewRightValueTitle);
            tvFirstlineRightCellvalue=view.findViewById(R.id.textViewRightValueContent);

            tvBalanced=view.findViewById(R.id.textViewBalance);
            tvUnbalanced=view.findViewById(R.id.textViewUnbalance);
            tvBalanced.setText(mContext.getString(R.string.balanced));
            tvUnbalanced.setText(mContext.getString(R.string.Unbalance));

            tvChartTitle=view.findViewById(R.id.textViewChartTitle);
            tvChartXAxisLabel=view.findViewById(R.id.textViewVoltagecount);
            tvChartTitle.setText(mContext.getString(R.string.voltage));
            tvChartXAxisLabel.setText(mContext.getString(R.string.batteryNo));

            mBarChart = view.findViewById(R.id.hBarChart);
            textViewMiddleValueF=view.findViewById(R.id.textViewMiddleValueF);
            textViewLeftTitleCount=view.findViewById(R.id.textViewLeftTitleCount);
            textViewRightTitleCount=view.findViewById(R.id.textViewRightTitleCount);

            leftLayout=view.findViewById(R.id.titleLayoutLeft);
            middleLayout=view.findViewById(R.id.titleLayoutMiddle);
            rightLayout=view.findViewById(R.id.titleLayoutRight);

        }

    }
    /**
     * Holder for a sensor row of three slots, each with a title, a Celsius value, a Fahrenheit
     * value, an image and icon texts.
     */
    class temperatureViewHolder extends RecyclerView.ViewHolder{

        TextView tvTitleLeft;
        TextView tvTemperatureValueLeft;
        TextView tvTemperatureValueLeftF;

        TextView tvTitleMiddle;
        TextView tvTemperatureValueMiddle;
        TextView tvTemperatureValueMiddleF;

        TextView tvTitleRight;
        TextView tvTemperatureValueRight;
        TextView tvTemperatureValueRightF;

        ImageView imageTemperatureLeft;
        ImageView imageTemperatureMiddle;
        ImageView imageTemperatureRight;

        TextView textViewLeftIcon;
        TextView textViewLeftIconF;

        TextView textViewRightIcon;
        TextView textViewRightIconF;

        TextView textViewMiddleIcon;
        TextView textViewMiddleIconF;

        ImageButton exitButton;

        public temperatureViewHolder(View view) {
            super(view);
            tvTitleLeft=view.findViewById(R.id.tvTitleLeft);
            tvTemperatureValueLeft=view.findViewById(R.id.tvTemperatureValueLeft);
            tvTemperatureValueLeftF=view.findViewById(R.id.tvTemperatureValueLeftF);

            tvTitleMiddle=view.findViewById(R.id.tvTitleMiddle);
            tvTemperatureValueMiddle=view.findViewById(R.id.tvTemperatureValueMiddle);
            tvTemperatureValueMiddleF=view.findViewById(R.id.tvTemperatureValueMiddleF);

            tvTitleRight=view.findViewById(R.id.tvTitleRight);
            tvTemperatureValueRight=view.findViewById(R.id.tvTemperatureValueRight);
            tvTemperatureValueRightF=view.findViewById(R.id.tvTemperatureValueRightF);

            imageTemperatureLeft=view.findViewById(R.id.imageTemperatureLeft);
            imageTemperatureMiddle=view.findViewById(R.id.imageTemperatureMiddle);
            imageTemperatureRight=view.findViewById(R.id.imageTemperatureRight);

            textViewLeftIcon=view.findViewById(R.id.textViewLeftIcon);
            textViewLeftIconF=view.findViewById(R.id.textViewLeftIconF);

            textViewRightIcon=view.findViewById(R.id.textViewRightIcon);
            textViewRightIconF=view.findViewById(R.id.textViewRightIconF);

            textViewMiddleIcon=view.findViewById(R.id.textViewMiddleIcon);
            textViewMiddleIconF=view.findViewById(R.id.textViewMiddleIconF);

        }

    }



    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }
    /**
     * Callback set through setOnItemClickListener; the header's exit button reports 9999 through
     * it.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }


    /**
     * Besides returning the row count, this refreshes the copies and voltage statistics that
     * binding reads, so it must run after the setters and before any bind. The count is
     * ceil(serialCount / 3) cell rows plus the sensor rows plus the header and chart rows; 7 cells
     * and 2 sensors give 3 + 1 + 2 = 6.
     */
    @Override
    public int getItemCount() {

        maxVoltage=0;
        minVoltage=9999;

        maxCell=0;
        minCell=999;

        // Each cell is copied and numbered index + 1. The strict comparisons keep the first cell
        // on ties, so 3300, 3350, 3350 gives maxCell 2.
        for(int index=0;index<serialCount;index++)
        {
            finalserialVoltageCount[index]=String.valueOf(index+1);
            finalserialVoltageValue[index]=serialVoltage[index];
            finalserialBalance[index]=serialBalance[index];

            // Throws NumberFormatException if a voltage string is not a plain integer, and a null
            // slot fails the same way.
            int voltageValue=Integer.valueOf(serialVoltage[index]) ;

            if(voltageValue>maxVoltage){
                maxVoltage=voltageValue;
                maxCell=index+1;
            }

            if(voltageValue<minVoltage)
            {
                minVoltage=voltageValue;
                minCell=index+1;
            }

        }


        // Reset before counting so repeated calls do not accumulate; after the loop it equals
        // temperatureCount.
        responseTemperatureCount=0;
        for(int index=0;index<temperatureCount;index++)
        {
            finalserialTemperature[index]=serialTemperature[index];
            finalTemperatureCount[index]=index+1;
            responseTemperatureCount++;
        }


        diff = maxVoltage - minVoltage;

        // Same ceil(serialCount / 3) as in onBindViewHolder and getItemViewType; all three must
        // agree, or holders are cast to the wrong type.
        int firstLine = serialCount % 3 == 0 ? (serialCount / 3) : (serialCount / 3 + 1);

        int temperatureline = (temperatureCount % 3 == 0 ? (temperatureCount / 3) : (temperatureCount / 3 + 1));
        // Up to three sensors, including none, still get one sensor row; 5 sensors give 2 rows and
        // 2 sensors give 1.
        temperatureline=temperatureCount>3?temperatureline:1;
        return firstLine + temperatureline+2;
    }





    /**
     * Types: 1 for the header at 0, 2 for cell rows, 4 for the chart row right after them, and 3
     * for every later sensor row. With 7 cells the sequence is 1, 2, 2, 2, 4, then 3.
     */
    @Override
    public int getItemViewType(int position) {
        if(position==0)
        {
            return 1;
        }
        int cellLinePosition=serialCount%3==0?(serialCount/3):(serialCount/3+1);
        cellLinePosition=cellLinePosition+1;
        if(position==cellLinePosition)
        {
            return 4;
        }else if(position>cellLinePosition)
        {
            return 3;
        }else{
            return 2;

        }
    }


}
