package com.renvovan.rbchat.logic.alarm.impl;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;

import java.util.ArrayList;
import java.util.Observer;

/**
 * The conversation list's data for the main screen (one per activity, shared by the list, its
 * title bar and the tab badge): a signal on every change of the list, of the IM link, and of
 * the world chat's row.
 */
public class AlarmsViewModel extends ViewModel
{
	/** Set (to null) on every change of the conversation list. */
	private final MutableLiveData<Object> alarmsLiveData = new MutableLiveData<>();
	/** Set (to null) when the IM link goes up or down. */
	private final MutableLiveData<Object> netConnectionChangeLiveData = new MutableLiveData<>();
	/** The world chat's row. */
	private final MutableLiveData<AlarmDto> bbsAlarmLiveData = new MutableLiveData<>();

	private final AlarmsProvider provider = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	private final Observer alarmsObserver = (o, arg) -> alarmsLiveData.postValue(null);
	private final Observer bbsObserver = (o, arg) -> bbsAlarmLiveData.postValue((AlarmDto) arg);

	public AlarmsViewModel()
	{
		provider.getAlarmsData().addObserver(alarmsObserver);
		provider.getBBSAlarmData().addObserver(bbsObserver);
		MyApplication.getInstance2().getIMClientManager().getBaseEventListener()
				.setNetworkStatusObserver((o, arg) -> netConnectionChangeLiveData.postValue(null));
		netConnectionChangeLiveData.setValue(null);
	}

	/**
	 * Loads the list from the local table (the first time) and has it shown.
	 */
	public void loadAlarmsData()
	{
		provider.loadDatasOnce();
		alarmsLiveData.postValue(null);
		bbsAlarmLiveData.postValue(provider.getBBSAlarmData().getAlarm());
	}

	public MutableLiveData<Object> getAlarmsLiveData()
	{
		return alarmsLiveData;
	}

	public LiveData<Object> getNetConnectionChangeLiveData()
	{
		return netConnectionChangeLiveData;
	}

	public LiveData<AlarmDto> getBbsAlarmLiveData()
	{
		return bbsAlarmLiveData;
	}

	/**
	 * Marks every conversation, the world chat's too, as read.
	 */
	public void clearAllAlarmsAndBBSUnread()
	{
		for(AlarmDto al : new ArrayList<>(provider.getAlarmsData().getDataList()))
			provider.resetFlagNum(al.getAlarmType(), al.getDataId(), 0, false);
		provider.getBBSAlarmData().resetFlagNum(true);
		alarmsLiveData.postValue(null);
	}

	@Override
	protected void onCleared()
	{
		provider.getAlarmsData().removeObserver(alarmsObserver);
		provider.getBBSAlarmData().deleteObserver(bbsObserver);
		MyApplication.getInstance2().getIMClientManager().getBaseEventListener().setNetworkStatusObserver(null);
	}
}
