package com.mellatro.academia.util.observer.event

/**
 *  RxBus を元にしたお手軽アプリ内EventBus
 *
 * このイベントは Activity / Fragment に限らず、App内の様々な状況で発生しうるものを記載する
 */

// データのみ持つクラスにする事で判別可能なイベント。
interface Event
