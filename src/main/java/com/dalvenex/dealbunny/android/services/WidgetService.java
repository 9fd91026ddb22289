package com.dalvenex.dealbunny.android.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.dalvenex.dealbunny.android.provider.ListProvider;

/**
 Holt die Daten und zeigt sie im Widget an
 */

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Hands the intent, with its widget id, to ListProvider. The application context outlives
        // this service.
        return new ListProvider(this.getApplicationContext(), intent);
    }
}
